/*
 * Message type holding three integer settings with non-zero defaults of 60, 14 and 11, plus a bit
 * field. Every runtime operation goes through dynamicMethod, which dispatches on a method index to
 * build instances, builders or schema info, or to return the shared default instance or a lazily
 * created parser. The static block registers that default instance once at class load, and each
 * nested Builder starts from it.
 */
package unnamed;

public final class NetworkSettings extends GeneratedMessageBase
        implements MessageLiteOrBuilder {

    public static final class Builder extends GeneratedBuilder
            implements MessageLiteOrBuilder {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder(ProtoMessageMethodToInvoke methodToInvoke) {
            this();
        }
    }

    private static final NetworkSettings DEFAULT_INSTANCE = new NetworkSettings();
    private int bitField0;
    private int keepAliveSeconds = 60;
    private int connectTimeoutSeconds = 14;
    private int retryCount = 11;
    private static volatile MessageParser parser;

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // i is one-based, so it is shifted down by one to index methodCases; any case value
        // outside 1 to 7 throws.
        switch (ProtoMessageMethodToInvoke.methodCases[i - 1]) {
            case 1:
                return new NetworkSettings();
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
                // Double-checked locking on the volatile field means concurrent first calls all
                // share one DefaultParser.
                MessageParser parser2 = parser;
                if (parser2 == null) {
                    synchronized (NetworkSettings.class) {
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
        // Static initialisers run in textual order, so DEFAULT_INSTANCE is already set when it is
        // registered here.
        registerDefaultInstance(NetworkSettings.class, DEFAULT_INSTANCE);
    }

    public static NetworkSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
