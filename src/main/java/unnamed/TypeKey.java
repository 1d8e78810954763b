/*
 * Pairs an annotation class with a value class to form a key that equals another only when both
 * classes match, with a hash built from both. forType uses the nested Default marker when there is
 * no real annotation, and toString then prints only the value class name, otherwise @annotation
 * followed by the value class. Null classes make equals and hashCode throw.
 */
package unnamed;

public final class TypeKey {
    public final Class annotationType;

    public final Class valueType;

    public TypeKey(Class annotationType, Class valueType) {
        this.annotationType = annotationType;
        this.valueType = valueType;
    }

    public static TypeKey create(Class annotationType, Class valueType) {
        return new TypeKey(annotationType, valueType);
    }

    public static TypeKey forType(Class valueType) {
        return new TypeKey(Default.class, valueType);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypeKey typeKey = (TypeKey) o;

        if (!valueType.equals(typeKey.valueType)) return false;
        return annotationType.equals(typeKey.annotationType);
    }

    public int hashCode() {
        int result = valueType.hashCode();
        result = 31 * result + annotationType.hashCode();
        return result;
    }

    public String toString() {
        if (annotationType == Default.class) return valueType.getName();
        return "@" + annotationType.getName() + " " + valueType.getName();
    }

    public @interface Default {
    }
}
