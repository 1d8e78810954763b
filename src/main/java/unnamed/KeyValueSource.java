package unnamed;

/**
 * Stored values by key; null for a key that has none.
 */
public interface KeyValueSource {
    Object getValue(String key);
}
