/*
 * Message type holding a session id and a token, both empty by default, plus a RepeatedEntry field
 * and a bit field. dynamicMethod is the single entry point: it maps an index through methodCases
 * to construct objects, return the default instance or return one parser shared by all callers.
 * Class loading registers the default instance, which each Builder starts from.
 */
package unnamed;

public final class SessionInfo extends GeneratedMessageBase
        implements MessageLiteOrBuilder {

    public static final class Builder extends GeneratedBuilder
            implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder(SessionInfoMethodToInvoke methodToInvoke) {
            this();
        }
    }

    private static final SessionInfo DEFAULT_INSTANCE = new SessionInfo();
    private int bitField0;
    private String sessionId = "";
    private String token = "";
    private RepeatedEntry info;
    private static volatile MessageParser parser;

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // Index i starts at 1, hence the i - 1 lookup; unknown case values throw
        // UnsupportedOperationException.
        switch (SessionInfoMethodToInvoke.methodCases[i - 1]) {
            case 1:
                return new SessionInfo();
            case 2:
                return new Builder(null);
            case 3:
                Object[] objArr = {"", "", "", ""};
                return newMessageInfo(DEFAULT_INSTANCE,
                        "",
                        objArr);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // The unlocked read is the fast path; the second read under the class lock stops
                // two threads from each creating a parser.
                MessageParser parser2 = parser;
                if (parser2 == null) {
                    synchronized (SessionInfo.class) {
                        parser2 = parser;
                        if (parser2 == null) {
                            parser2 = new DefaultParser(DEFAULT_INSTANCE);
                            parser = parser2;
                        }
                    }
                }
                return parser2;
            case 6:
                return Byte.valueOf((byte) 1);
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        registerDefaultInstance(SessionInfo.class, DEFAULT_INSTANCE);
    }

    public static SessionInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
