package unnamed;

/**
 * Supplier helpers.
 */
public final class ot1 {
    private ot1() {
    }

    /**
     * Asks the delegate once, on the first get(), and gives that same value on every later get().
     */
    public static nt1 b(final nt1 delegate) {
        return new nt1() {
            private volatile boolean done;
            private Object value;

            @Override
            public Object get() {
                if (!done) {
                    synchronized (this) {
                        if (!done) {
                            value = delegate.get();
                            done = true;
                        }
                    }
                }
                return value;
            }
        };
    }
}
