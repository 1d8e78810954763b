package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * A boolean value: 1 or 0 as a number, "true" or "false" as text; its one method is toString.
 */
public final class lc2 implements ScriptValue {
    private final boolean value;

    public lc2(Boolean value) {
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
    public ScriptValue invoke(String name, xz2 context, List arguments) {
        if ("toString".equals(name)) {
            return new be2(asString());
        }
        throw new IllegalArgumentException(name + " is not a function of a boolean");
    }

    @Override
    public String toString() {
        return asString();
    }
}
