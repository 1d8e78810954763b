/*
 * Wraps a Java String as a script value; every operation reads the one final field, and the
 * methods that change text return a new StringValue rather than altering this one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A string value. True when not empty; as a number its trimmed text parsed as a decimal (empty is
 * 0, anything else NaN); iterating gives its characters. Methods: toString, toLowerCase,
 * toUpperCase and trim.
 */
public final class StringValue implements ScriptValue {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public ScriptValue resolve() {
        return this;
    }

    @Override
    public Boolean asBoolean() {
        return !value.isEmpty();
    }

    @Override
    public Double asNumber() {
        String text = value.trim();
        if (text.isEmpty()) {
            return 0.0;
        }
        // Only signed or unsigned decimals, exponent forms and Infinity are accepted, so "12",
        // "-.5", "1e3" and "+Infinity" parse, while "0x10", "NaN" and "1,5" give NaN instead of
        // throwing or being read by Double.parseDouble's wider syntax, such as a trailing d or f.
        if (!text.matches("[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")) {
            return Double.NaN;
        }
        return Double.parseDouble(text);
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public Iterator iterator() {
        // Each char becomes its own one-character StringValue, so a surrogate pair comes out as
        // two separate halves, not one character.
        List<ScriptValue> chars = new ArrayList<>();
        for (int i = 0; i < value.length(); i++) {
            chars.add(new StringValue(String.valueOf(value.charAt(i))));
        }
        return chars.iterator();
    }

    @Override
    public ScriptValue invoke(String name, ScriptScope context, List arguments) {
        switch (name) {
            case "toString":
                return this;
            case "toLowerCase":
                return new StringValue(value.toLowerCase());
            case "toUpperCase":
                return new StringValue(value.toUpperCase());
            case "trim":
                return new StringValue(value.trim());
            default:
                throw new IllegalArgumentException(name + " is not a function of a string");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && ((StringValue) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
