package unnamed;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the app's generated messages. A message answers its dynamicMethod for the method numbers
 * below; each message class maps them to its own switch cases through a method-case map (for
 * example ProtoMessageMethodToInvoke). Messages are built through a GeneratedBuilder, which copies a built
 * message before it sets anything on it, so a built message never changes.
 */
public abstract class GeneratedMessageBase implements MessageLiteOrBuilder, Cloneable {
    public static final int GET_MEMOIZED_IS_INITIALIZED = 1;
    public static final int SET_MEMOIZED_IS_INITIALIZED = 2;
    public static final int BUILD_MESSAGE_INFO = 3;
    public static final int NEW_MUTABLE_INSTANCE = 4;
    public static final int NEW_BUILDER = 5;
    public static final int GET_DEFAULT_INSTANCE = 6;
    public static final int GET_PARSER = 7;

    private static final Map<Class<?>, GeneratedMessageBase> defaultInstances = new ConcurrentHashMap<>();

    private static final RepeatedField EMPTY_LIST = new EmptyProtoList();

    private boolean immutable;

    public abstract Object dynamicMethod(int method, Object arg0, Object arg1);

    /**
     * The switch case each method number (index = number - 1) takes in a message's dynamicMethod:
     * 1 new instance, 2 new builder, 3 message info, 4 default instance, 5 parser,
     * 6 get memoized is-initialized, 7 set it.
     */
    public static int[] methodCaseMap() {
        int[] cases = new int[GET_PARSER];
        cases[NEW_MUTABLE_INSTANCE - 1] = 1;
        cases[NEW_BUILDER - 1] = 2;
        cases[BUILD_MESSAGE_INFO - 1] = 3;
        cases[GET_DEFAULT_INSTANCE - 1] = 4;
        cases[GET_PARSER - 1] = 5;
        cases[GET_MEMOIZED_IS_INITIALIZED - 1] = 6;
        cases[SET_MEMOIZED_IS_INITIALIZED - 1] = 7;
        return cases;
    }

    /**
     * Records the class's default instance, which is frozen from then on.
     */
    protected static void registerDefaultInstance(Class<?> messageClass, GeneratedMessageBase defaultInstance) {
        defaultInstance.immutable = true;
        defaultInstances.put(messageClass, defaultInstance);
    }

    protected static Object newMessageInfo(GeneratedMessageBase defaultInstance, String info, Object[] objects) {
        return new MessageInfo(defaultInstance, info, objects);
    }

    /**
     * The shared empty, unmodifiable list a repeated field starts with.
     */
    protected static RepeatedField emptyProtobufList() {
        return EMPTY_LIST;
    }

    protected final GeneratedBuilder createBuilder() {
        return (GeneratedBuilder) dynamicMethod(NEW_BUILDER, null, null);
    }

    @Override
    public GeneratedMessageBase getDefaultInstanceForType() {
        return defaultInstances.get(getClass());
    }

    /**
     * What BUILD_MESSAGE_INFO gives: the default instance, the field layout text and the field
     * names and classes it names.
     */
    public static final class MessageInfo {
        public final GeneratedMessageBase defaultInstance;
        public final String info;
        public final Object[] objects;

        MessageInfo(GeneratedMessageBase defaultInstance, String info, Object[] objects) {
            this.defaultInstance = defaultInstance;
            this.info = info;
            this.objects = objects;
        }
    }

    public static class GeneratedBuilder implements MessageLiteOrBuilder {
        protected final GeneratedMessageBase defaultInstance;
        protected GeneratedMessageBase instance;

        protected GeneratedBuilder(GeneratedMessageBase defaultInstance) {
            this.defaultInstance = defaultInstance;
            this.instance = (GeneratedMessageBase) defaultInstance.dynamicMethod(NEW_MUTABLE_INSTANCE, null, null);
        }

        /**
         * Called before every setter: once build() has handed the message out, the builder goes on
         * with a copy of it.
         */
        protected final void ensureMutable() {
            if (instance.immutable) {
                try {
                    GeneratedMessageBase copy = (GeneratedMessageBase) instance.clone();
                    copy.immutable = false;
                    instance = copy;
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        public GeneratedMessageBase build() {
            instance.immutable = true;
            return instance;
        }

        @Override
        public GeneratedMessageBase getDefaultInstanceForType() {
            return defaultInstance;
        }
    }

    /**
     * Reads the protobuf wire format. The messages carry no field layout (their info text is
     * empty), so every field read is checked and skipped as unknown and the result holds the
     * defaults; malformed input is refused.
     */
    public static class DefaultParser implements MessageParser {
        private final GeneratedMessageBase defaultInstance;

        public DefaultParser(GeneratedMessageBase defaultInstance) {
            this.defaultInstance = defaultInstance;
        }

        @Override
        public GeneratedMessageBase parseFrom(byte[] data) throws IOException {
            int[] pos = {0};
            while (pos[0] < data.length) {
                long tag = readVarint(data, pos);
                if ((tag >>> 3) == 0) {
                    throw new IOException("invalid field number");
                }
                switch ((int) (tag & 7)) {
                    case 0:
                        readVarint(data, pos);
                        break;
                    case 1:
                        skip(data, pos, 8);
                        break;
                    case 2:
                        skip(data, pos, readVarint(data, pos));
                        break;
                    case 5:
                        skip(data, pos, 4);
                        break;
                    default:
                        throw new IOException("unsupported wire type " + (tag & 7));
                }
            }
            GeneratedMessageBase message = (GeneratedMessageBase) defaultInstance.dynamicMethod(NEW_MUTABLE_INSTANCE, null, null);
            message.immutable = true;
            return message;
        }

        private static long readVarint(byte[] data, int[] pos) throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos[0] >= data.length) {
                    throw new IOException("truncated varint");
                }
                byte b = data[pos[0]++];
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("malformed varint");
        }

        private static void skip(byte[] data, int[] pos, long length) throws IOException {
            if (length < 0 || length > data.length - pos[0]) {
                throw new IOException("truncated field");
            }
            pos[0] += (int) length;
        }
    }

    private static final class EmptyProtoList extends RandomAccessProtoList implements RepeatedField {
        @Override
        public Object get(int index) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
        }

        @Override
        public int size() {
            return 0;
        }
    }
}
