/*
 * Declares the script value type: each value resolves itself, converts to Boolean, Double or
 * String, iterates, and invokes named members within a ScriptScope. Shared constants cover
 * undefined, null, booleans, the empty string and the continue, break and return signals.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public interface ScriptValue {
    ScriptValue UNDEFINED_VALUE = new UndefinedValue();

    ScriptValue NULL_VALUE = new NullValue();

    ScriptValue CONTINUE_SIGNAL = new ControlSignal("continue");

    ScriptValue BREAK_SIGNAL = new ControlSignal("break");

    ScriptValue RETURN_SIGNAL = new ControlSignal("return");

    ScriptValue TRUE_VALUE = new BooleanValue(Boolean.TRUE);

    ScriptValue FALSE_VALUE = new BooleanValue(Boolean.FALSE);

    ScriptValue EMPTY_STRING = new StringValue("");

    ScriptValue resolve();

    Boolean asBoolean();

    Double asNumber();

    String asString();

    Iterator iterator();

    ScriptValue invoke(String name, ScriptScope context, List arguments);
}
