package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The scope a script runs in, handed to ScriptValue.invoke: named values, looked up here first and
 * then in the enclosing scope. A name found nowhere is undefined (ScriptValue.NO_OP).
 */
public final class xz2 {
    private final xz2 parent;
    private final Map<String, ScriptValue> values = new HashMap<>();

    public xz2(xz2 parent) {
        this.parent = parent;
    }

    public ScriptValue get(String name) {
        for (xz2 scope = this; scope != null; scope = scope.parent) {
            ScriptValue value = scope.values.get(name);
            if (value != null) {
                return value;
            }
        }
        return ScriptValue.NO_OP;
    }

    public void put(String name, ScriptValue value) {
        values.put(name, value);
    }
}
