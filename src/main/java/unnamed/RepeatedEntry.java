package unnamed;

/**
 * An element of ProtoMessage's repeated list, and the child message SessionInfo holds: a message
 * with no fields of its own.
 */
public final class RepeatedEntry extends GeneratedMessageBase {
    private static final RepeatedEntry DEFAULT_INSTANCE = new RepeatedEntry();

    static {
        registerDefaultInstance(RepeatedEntry.class, DEFAULT_INSTANCE);
    }

    @Override
    public Object dynamicMethod(int method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new RepeatedEntry();
            case NEW_BUILDER:
                return new GeneratedBuilder(DEFAULT_INSTANCE);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[0]);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                return new DefaultParser(DEFAULT_INSTANCE);
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            default:
                return null;
        }
    }
}
