package unnamed;

/**
 * Gives a value on request.
 */
public interface nt1 {
    Object get();
}
