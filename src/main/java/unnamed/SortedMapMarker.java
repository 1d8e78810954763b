package unnamed;

/**
 * Marks SmallSortedMap's package-internal constructors; no instance is ever made, callers pass null.
 */
public final class SortedMapMarker {
    private SortedMapMarker() {
    }
}
