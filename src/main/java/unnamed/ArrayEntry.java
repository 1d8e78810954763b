/*
 * Entry of a sorted array map. Entries order by their comparable key. Equality and hash follow the
 * Map.Entry rules (key and value both equal; key hash XOR value hash), so an entry compares equal
 * to a matching entry from any other map.
 */
package unnamed;

import java.util.Map;

/**
 * One entry held in SmallSortedMap's sorted array. Setting its value goes through the map's
 * mutability check.
 */
public final class ArrayEntry implements Map.Entry, Comparable<ArrayEntry> {
    private final SmallSortedMap map;
    private final Comparable key;
    private Object value;

    public ArrayEntry(SmallSortedMap map, Comparable key, Object value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    public Comparable getSortKey() {
        return key;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object newValue) {
        // The map's check runs before the value is replaced, so a map that is no longer mutable
        // keeps its old value.
        SmallSortedMap.accessCheckMutable(map);
        Object old = value;
        value = newValue;
        return old;
    }

    @Override
    public int compareTo(ArrayEntry other) {
        // Keys in one map must be comparable with each other, as in any sorted map.
        return key.compareTo(other.key);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) o;
        return eq(key, other.getKey()) && eq(value, other.getValue());
    }

    @Override
    public int hashCode() {
        // Example: key 3 with a null value hashes to 3 ^ 0 = 3.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
