package unnamed;

/**
 * The list a message's repeated field holds.
 */
public interface RepeatedField extends MutableProtoList {
}
