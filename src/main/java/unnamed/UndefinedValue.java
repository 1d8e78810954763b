/*
 * Represents the script undefined value: its conversions give fixed results and any method call on
 * it fails.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * The undefined value (ScriptValue.UNDEFINED_VALUE): false, NaN and "undefined"; it has no methods.
 */
public final class UndefinedValue implements ScriptValue {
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
        return Double.NaN;
    }

    @Override
    public String asString() {
        return "undefined";
    }

    @Override
    public Iterator iterator() {
        // Iterating yields nothing, so a loop over undefined runs zero times.
        return EmptyIterables.getEmptyIterator();
    }

    @Override
    public ScriptValue invoke(String name, ScriptScope context, List arguments) {
        // Every name throws, even toString, which StringValue's invoke accepts.
        throw new IllegalStateException("Cannot call " + name + " on undefined");
    }

    @Override
    public String toString() {
        return asString();
    }
}
