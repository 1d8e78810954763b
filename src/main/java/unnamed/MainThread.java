package unnamed;

/**
 * Runs work on the main thread, always later (posted), even when called from the main thread.
 */
public class MainThread {
    public static void execute(Runnable runnable) {
        AppHelper.getMainHandler().post(runnable);
    }
}
