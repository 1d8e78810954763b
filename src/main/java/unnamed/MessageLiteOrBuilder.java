package unnamed;

/**
 * A message or its builder: either knows its type's default instance.
 */
public interface MessageLiteOrBuilder {
    GeneratedMessageBase getDefaultInstanceForType();
}
