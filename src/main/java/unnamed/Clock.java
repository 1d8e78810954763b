package unnamed;

/**
 * Wall-clock time in milliseconds, for activity stamps and request throttles.
 */
public class Clock {
    public static long now() {
        return System.currentTimeMillis();
    }
}
