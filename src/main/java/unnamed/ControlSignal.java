package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * A control signal a statement gives back to its loop or function: "continue", "break" or
 * "return". It is not a value, so it converts to nothing and has no methods.
 */
public final class ControlSignal implements ScriptValue {
    private final String signal;

    public ControlSignal(String signal) {
        this.signal = signal;
    }

    @Override
    public ScriptValue resolve() {
        return this;
    }

    @Override
    public Boolean asBoolean() {
        throw new IllegalStateException("Control signal " + signal + " is not a value");
    }

    @Override
    public Double asNumber() {
        throw new IllegalStateException("Control signal " + signal + " is not a value");
    }

    @Override
    public String asString() {
        throw new IllegalStateException("Control signal " + signal + " is not a value");
    }

    @Override
    public Iterator iterator() {
        return EmptyIterables.getEmptyIterator();
    }

    @Override
    public ScriptValue invoke(String name, ScriptScope context, List arguments) {
        throw new IllegalStateException("Cannot call " + name + " on control signal " + signal);
    }

    @Override
    public String toString() {
        return signal;
    }
}
