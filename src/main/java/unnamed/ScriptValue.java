package unnamed;

import java.util.Iterator;
import java.util.List;

public interface ScriptValue {
    /**
     * Each constant is a single shared instance, so callers can compare against it with ==.
     */
    ScriptValue NO_OP = new ue2();

    ScriptValue NULL_VALUE = new pd2();

    ScriptValue CONTINUE_SIGNAL = new yc2("continue");

    ScriptValue BREAK_SIGNAL = new yc2("break");

    ScriptValue RETURN_SIGNAL = new yc2("return");

    ScriptValue TRUE_VALUE = new lc2(Boolean.TRUE);

    ScriptValue FALSE_VALUE = new lc2(Boolean.FALSE);

    ScriptValue EMPTY_STRING = new be2("");

    ScriptValue resolve();

    Boolean asBoolean();

    Double asNumber();

    String asString();

    Iterator iterator();

    ScriptValue invoke(String name, xz2 context, List arguments);
}
