package unnamed;

/**
 * The child message SessionInfo holds: a message with no fields of its own.
 */
public final class ChildInfo extends GeneratedMessageBase {
    private static final ChildInfo DEFAULT_INSTANCE = new ChildInfo();

    static {
        registerDefaultInstance(ChildInfo.class, DEFAULT_INSTANCE);
    }

    @Override
    public Object dynamicMethod(int method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ChildInfo();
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
