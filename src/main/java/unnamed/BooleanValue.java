/*
 * Wraps a boolean as a script value. It resolves to itself and has no elements to iterate. It
 * answers only a call named toString; any other name raises IllegalArgumentException.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * A boolean value: 1 or 0 as a number, "true" or "false" as text; its one method is toString.
 */
public final class BooleanValue implements ScriptValue {
    private final boolean value;

    public BooleanValue(Boolean value) {
        // Unboxing here means a null Boolean throws NullPointerException.
        this.value = value;
    }

    @Override
    public ScriptValue resolve() {
        return this;
    }

    @Override
    public Boolean asBoolean() {
        return value;
    }

    @Override
    public Double asNumber() {
        // Example: true gives 1.0 and false gives 0.0.
        return value ? 1.0 : 0.0;
    }

    @Override
    public String asString() {
        return Boolean.toString(value);
    }

    @Override
    public Iterator iterator() {
        return EmptyIterables.getEmptyIterator();
    }

    @Override
    public ScriptValue invoke(String name, ScriptScope context, List arguments) {
        if ("toString".equals(name)) {
            // Returns a new StringValue holding "true" or "false".
            return new StringValue(asString());
        }
        throw new IllegalArgumentException(name + " is not a function of a boolean");
    }

    @Override
    public String toString() {
        return asString();
    }
}
