/*
 * Converts whatever the source holds for a key into a long or a String: each public accessor hands
 * its own name, case included, to one of two private readers, so B() and b() read different
 * entries. Nothing is cached and nothing is written to the source, so these two readers hold all
 * the conversion rules.
 */
package unnamed;

/**
 * The app's configuration values as ConfigHolder reads them. Each value is stored under its
 * accessor's name in a KeyValueSource and read afresh on every call, so a changed source shows at
 * once. A missing or unreadable value reads as 0 or "".
 */
public final class ConfigValues {
    /**
     * May be null, as ConfigValuesProvider passes when it has no context; both readers then treat
     * every key as absent.
     */
    private final KeyValueSource source;

    public ConfigValues(KeyValueSource source) {
        this.source = source;
    }

    /**
     * A Number is narrowed with longValue, so a stored Double 2.9 reads as 2; any type other than
     * Number or String, such as a Boolean, reads as 0.
     */
    private long readLong(String key) {
        Object value = source != null ? source.getValue(key) : null;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding whitespace is trimmed first, so " 42 " reads as 42, while "4.2" or
                // "12abc" fail to parse.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                // Overflow also lands here: "9223372036854775808" is one past Long.MAX_VALUE, so
                // parseLong throws and the value reads as 0 rather than wrapping.
                return 0;
            }
        }
        return 0;
    }

    /**
     * Any non-null value becomes text through String.valueOf, so a stored Long 7 reads as "7";
     * only a missing key or a null source gives the empty string.
     */
    private String readString(String key) {
        Object value = source != null ? source.getValue(key) : null;
        return value != null ? String.valueOf(value) : "";
    }

    public long a() {
        return readLong("a");
    }

    public long B() {
        return readLong("B");
    }

    public long b() {
        return readLong("b");
    }

    public long C() {
        return readLong("C");
    }

    public long c() {
        return readLong("c");
    }

    public long d() {
        return readLong("d");
    }

    public long E() {
        return readLong("E");
    }

    public long e() {
        return readLong("e");
    }

    public long F() {
        return readLong("F");
    }

    public long f() {
        return readLong("f");
    }

    public long g() {
        return readLong("g");
    }

    public long H() {
        return readLong("H");
    }

    public long h() {
        return readLong("h");
    }

    public long I() {
        return readLong("I");
    }

    public long i() {
        return readLong("i");
    }

    public long J() {
        return readLong("J");
    }

    public long j() {
        return readLong("j");
    }

    public long K() {
        return readLong("K");
    }

    public long k() {
        return readLong("k");
    }

    public long l() {
        return readLong("l");
    }

    public long M() {
        return readLong("M");
    }

    public long m() {
        return readLong("m");
    }

    public long n() {
        return readLong("n");
    }

    public long O() {
        return readLong("O");
    }

    public long P() {
        return readLong("P");
    }

    public long p() {
        return readLong("p");
    }

    public long Q() {
        return readLong("Q");
    }

    public long q() {
        return readLong("q");
    }

    public long R() {
        return readLong("R");
    }

    public long S() {
        return readLong("S");
    }

    public long s() {
        return readLong("s");
    }

    public long t() {
        return readLong("t");
    }

    public long U() {
        return readLong("U");
    }

    public long W() {
        return readLong("W");
    }

    public long w() {
        return readLong("w");
    }

    public long X() {
        return readLong("X");
    }

    public long x() {
        return readLong("x");
    }

    public long y() {
        return readLong("y");
    }

    public long Z() {
        return readLong("Z");
    }

    public long z() {
        return readLong("z");
    }

    /**
     * Text accessors: a number stored under one of these keys still reads, as its decimal text.
     */
    public String A() {
        return readString("A");
    }

    public String D() {
        return readString("D");
    }

    public String G() {
        return readString("G");
    }

    public String L() {
        return readString("L");
    }

    public String N() {
        return readString("N");
    }

    public String o() {
        return readString("o");
    }

    public String r() {
        return readString("r");
    }

    public String T() {
        return readString("T");
    }

    public String u() {
        return readString("u");
    }

    public String v() {
        return readString("v");
    }

    public String V() {
        return readString("V");
    }

    public String Y() {
        return readString("Y");
    }
}
