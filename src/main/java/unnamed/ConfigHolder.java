/*
 * Exposes a set of static readers, each fetching the current ConfigValues through the shared
 * instance and returning one value from a single method call on it. Every reader goes through
 * instance.get(), then provider.get(), then a cast, so no reader stores anything itself. The
 * ConfigValues object comes from a ConfigValuesProvider wrapped in Guava's Suppliers.memoize,
 * which runs the provider on the first get and returns that same object on every later get.
 */
package unnamed;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Implements Guava's Supplier so the holder itself can be passed to code that expects a supplier;
 * its get is the single path every static reader uses.
 */
public final class ConfigHolder implements Supplier<Object> {
    /**
     * Public, static and not final, so assigning a new holder here changes which provider every
     * later static read goes through.
     */
    public static ConfigHolder instance = new ConfigHolder();

    /**
     * Nothing in this class caches the provided value. Each read asks the provider again, so
     * whether two reads see the same ConfigValues is decided by Suppliers.memoize.
     */
    public final Supplier<Object> provider = Suppliers.memoize(new ConfigValuesProvider());

    /**
     * Returns the String from v(); it is the only String reader before the run of long readers,
     * and String readers resume at readConfigStringp.
     */
    public static String readConfigStringA() {
        // Reader names do not track the ConfigValues methods they call: readConfigLongF calls g()
        // while readConfigLongG calls f(). Check the called method, not the name, before
        // reordering or renaming a reader.
        return ((ConfigValues) instance.get()).v();
    }

    /**
     * Each reader does a full lookup per call, so reading several values calls get several times;
     * with the memoized provider all those calls land on the same ConfigValues object.
     */
    public static long readConfigLongB() {
        return ((ConfigValues) instance.get()).b();
    }

    public static long readConfigLongC() {
        return ((ConfigValues) instance.get()).c();
    }

    public static long readConfigLongD() {
        return ((ConfigValues) instance.get()).d();
    }

    public static long readConfigLongE() {
        return ((ConfigValues) instance.get()).e();
    }

    public static long readConfigLongF() {
        return ((ConfigValues) instance.get()).g();
    }

    public static long readConfigLongG() {
        return ((ConfigValues) instance.get()).f();
    }

    public static long readConfigLongH() {
        return ((ConfigValues) instance.get()).h();
    }

    public static long readConfigLongI() {
        return ((ConfigValues) instance.get()).j();
    }

    public static long readConfigLongJ() {
        return ((ConfigValues) instance.get()).k();
    }

    public static long readConfigLongK() {
        return ((ConfigValues) instance.get()).S();
    }

    public static long readConfigLongL() {
        return ((ConfigValues) instance.get()).l();
    }

    public static long readConfigLongM() {
        return ((ConfigValues) instance.get()).z();
    }

    public static long readConfigLongN() {
        return ((ConfigValues) instance.get()).H();
    }

    public static long readConfigLongO() {
        return ((ConfigValues) instance.get()).Q();
    }

    public static long readConfigLongP() {
        return ((ConfigValues) instance.get()).n();
    }

    public static long readConfigLongQ() {
        return ((ConfigValues) instance.get()).w();
    }

    public static long readConfigLongR() {
        return ((ConfigValues) instance.get()).E();
    }

    public static long readConfigLongS() {
        return ((ConfigValues) instance.get()).O();
    }

    public static long readConfigLongT() {
        return ((ConfigValues) instance.get()).Z();
    }

    public static long readConfigLongU() {
        return ((ConfigValues) instance.get()).t();
    }

    public static long readConfigLongV() {
        return ((ConfigValues) instance.get()).B();
    }

    public static long readConfigLongW() {
        return ((ConfigValues) instance.get()).K();
    }

    public static long readConfigLongX() {
        return ((ConfigValues) instance.get()).W();
    }

    public static long readConfigLongY() {
        return ((ConfigValues) instance.get()).q();
    }

    public static long readConfigLongZ() {
        return ((ConfigValues) instance.get()).y();
    }

    public static long readConfigLonga() {
        return ((ConfigValues) instance.get()).a();
    }

    public static long readConfigLongb() {
        return ((ConfigValues) instance.get()).J();
    }

    public static long readConfigLongc() {
        return ((ConfigValues) instance.get()).U();
    }

    public static long readConfigLongd() {
        return ((ConfigValues) instance.get()).p();
    }

    public static long readConfigLonge() {
        return ((ConfigValues) instance.get()).C();
    }

    public static long readConfigLongf() {
        return ((ConfigValues) instance.get()).M();
    }

    public static long readConfigLongg() {
        return ((ConfigValues) instance.get()).X();
    }

    public static long readConfigLongh() {
        return ((ConfigValues) instance.get()).s();
    }

    public static long readConfigLongi() {
        return ((ConfigValues) instance.get()).F();
    }

    public static long readConfigLongj() {
        return ((ConfigValues) instance.get()).P();
    }

    public static long readConfigLongk() {
        return ((ConfigValues) instance.get()).i();
    }

    public static long readConfigLongl() {
        return ((ConfigValues) instance.get()).R();
    }

    public static long readConfigLongm() {
        return ((ConfigValues) instance.get()).m();
    }

    public static long readConfigLongn() {
        return ((ConfigValues) instance.get()).x();
    }

    public static long readConfigLongo() {
        return ((ConfigValues) instance.get()).I();
    }

    /**
     * From here to the end every reader returns a String, taken from the ConfigValues methods T,
     * o, A, L, V, r, D, N, Y, u and G in that order.
     */
    public static String readConfigStringp() {
        return ((ConfigValues) instance.get()).T();
    }

    public static String readConfigStringq() {
        return ((ConfigValues) instance.get()).o();
    }

    public static String readConfigStringr() {
        return ((ConfigValues) instance.get()).A();
    }

    public static String readConfigStrings() {
        return ((ConfigValues) instance.get()).L();
    }

    public static String readConfigStringt() {
        return ((ConfigValues) instance.get()).V();
    }

    public static String readConfigStringu() {
        return ((ConfigValues) instance.get()).r();
    }

    public static String readConfigStringv() {
        return ((ConfigValues) instance.get()).D();
    }

    public static String readConfigStringw() {
        return ((ConfigValues) instance.get()).N();
    }

    public static String readConfigStringx() {
        return ((ConfigValues) instance.get()).Y();
    }

    public static String readConfigStringy() {
        return ((ConfigValues) instance.get()).u();
    }

    public static String readConfigStringz() {
        return ((ConfigValues) instance.get()).G();
    }

    /**
     * Every static reader casts this result to ConfigValues. The provider must therefore yield a
     * ConfigValues, or the first read fails with ClassCastException.
     */
    @Override
    public final Object get() {
        // Casting here, rather than only in the static readers, makes a provider of the wrong type
        // fail inside get itself, so any caller using the holder as a plain Supplier sees the same
        // ClassCastException.
        return (ConfigValues) provider.get();
    }
}
