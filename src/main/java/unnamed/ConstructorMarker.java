package unnamed;

/**
 * Marks a generated constructor apart from the plain one; no instance is ever made, callers pass
 * null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
