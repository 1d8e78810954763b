/*
 * Checks how script values convert to boolean, number and string, and how a string iterates over
 * its characters. Control-flow signals must refuse conversion. invoke must dispatch methods by
 * name, rejecting unknown names and any call on null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Script values convert to boolean, number and text, and answer their methods. */
public class ScriptValueTest {

    @Test
    public void valuesConvert() {
        // Surrounding spaces are ignored and an empty string reads as 0, but trailing text such as
        // px gives NaN.
        assertEquals(12.5, new StringValue(" 12.5 ").asNumber(), 0);
        assertEquals(0.0, ScriptValue.EMPTY_STRING.asNumber(), 0);
        assertTrue(new StringValue("12px").asNumber().isNaN());
        // Any non-empty string is true, even "0"; only the empty string is false.
        assertTrue(new StringValue("0").asBoolean());
        assertFalse(ScriptValue.EMPTY_STRING.asBoolean());

        assertEquals(1.0, ScriptValue.TRUE_VALUE.asNumber(), 0);
        assertEquals("false", ScriptValue.FALSE_VALUE.asString());
        assertFalse(ScriptValue.FALSE_VALUE.asBoolean());

        // undefined converts to NaN and null converts to 0, though each prints its own name.
        assertTrue(ScriptValue.UNDEFINED_VALUE.asNumber().isNaN());
        assertEquals("undefined", ScriptValue.UNDEFINED_VALUE.asString());
        assertEquals(0.0, ScriptValue.NULL_VALUE.asNumber(), 0);
        assertEquals("null", ScriptValue.NULL_VALUE.asString());
        assertFalse(ScriptValue.NULL_VALUE.asBoolean());

        List<String> chars = new ArrayList<>();
        // Iterating a string yields one ScriptValue per character, so "ab" gives a then b;
        // undefined yields none.
        for (Iterator it = new StringValue("ab").iterator(); it.hasNext(); ) {
            chars.add(((ScriptValue) it.next()).asString());
        }
        assertEquals(List.of("a", "b"), chars);
        assertFalse(ScriptValue.UNDEFINED_VALUE.iterator().hasNext());
    }

    @Test
    public void signalsAreNotValues() {
        try {
            // BREAK_SIGNAL throws IllegalStateException when converted, while toString still names
            // RETURN_SIGNAL as return.
            ScriptValue.BREAK_SIGNAL.asBoolean();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("return", ScriptValue.RETURN_SIGNAL.toString());
    }

    @Test
    public void methodsByName() {
        ScriptScope scope = new ScriptScope();
        List none = Collections.emptyList();
        // invoke returns a value that can be invoked in turn, and StringValue equality compares
        // text, so trim then toUpperCase on " ab " equals AB.
        assertEquals(new StringValue("AB"), new StringValue(" ab ").invoke("trim", scope, none).invoke("toUpperCase", scope, none));
        assertEquals("true", ScriptValue.TRUE_VALUE.invoke("toString", scope, none).asString());
        try {
            // An unknown method name throws IllegalArgumentException, while any call on null
            // throws IllegalStateException, even toString.
            new StringValue("x").invoke("explode", scope, none);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ScriptValue.NULL_VALUE.invoke("toString", scope, none);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
