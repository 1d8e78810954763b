/*
 * Each conversion returns a fixed value and iteration yields nothing, so null passes through
 * scripts as false, zero or empty. Only a method call fails.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * The null value (ScriptValue.NULL_VALUE): false, 0 and "null"; it has no methods.
 */
public final class NullValue implements ScriptValue {
    @Override
    public ScriptValue resolve() {
        return this;
    }

    @Override
    public Boolean asBoolean() {
        return Boolean.FALSE;
    }

    @Override
    public Double asNumber() {
        return 0.0;
    }

    @Override
    public String asString() {
        return "null";
    }

    @Override
    public Iterator iterator() {
        return EmptyIterables.getEmptyIterator();
    }

    @Override
    public ScriptValue invoke(String name, ScriptScope context, List arguments) {
        // For example, calling foo throws "Cannot call foo on null".
        throw new IllegalStateException("Cannot call " + name + " on null");
    }

    @Override
    public String toString() {
        return asString();
    }
}
