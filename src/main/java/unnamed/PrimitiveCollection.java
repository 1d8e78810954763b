package unnamed;

/**
 * Marks a list that holds primitive values, so it is read without boxing each element.
 */
public interface PrimitiveCollection {
}
