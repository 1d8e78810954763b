package unnamed;

/**
 * Static facade: each reader returns one long or String taken from the object behind instance.
 */
public final class ConfigHolder implements nt1 {
    /**
     * Public and non-final. Assigning another ConfigHolder here redirects every static reader,
     * because they all go through instance.get().
     */
    public static ConfigHolder instance = new ConfigHolder();

    /**
     * Nothing in this class caches the provided value. Each read asks the provider again, so
     * whether two reads see the same id3 is decided by ot1.b.
     */
    public final nt1 provider = ot1.b(new gd3());

    public static String readConfigStringA() {
        // Reader names do not track the id3 methods they call: readConfigLongF calls g() while
        // readConfigLongG calls f(). Check the called method, not the name, before reordering or
        // renaming a reader.
        return ((id3) instance.get()).v();
    }

    public static long readConfigLongB() {
        return ((id3) instance.get()).b();
    }

    public static long readConfigLongC() {
        return ((id3) instance.get()).c();
    }

    public static long readConfigLongD() {
        return ((id3) instance.get()).d();
    }

    public static long readConfigLongE() {
        return ((id3) instance.get()).e();
    }

    public static long readConfigLongF() {
        return ((id3) instance.get()).g();
    }

    public static long readConfigLongG() {
        return ((id3) instance.get()).f();
    }

    public static long readConfigLongH() {
        return ((id3) instance.get()).h();
    }

    public static long readConfigLongI() {
        return ((id3) instance.get()).j();
    }

    public static long readConfigLongJ() {
        return ((id3) instance.get()).k();
    }

    public static long readConfigLongK() {
        return ((id3) instance.get()).S();
    }

    public static long readConfigLongL() {
        return ((id3) instance.get()).l();
    }

    public static long readConfigLongM() {
        return ((id3) instance.get()).z();
    }

    public static long readConfigLongN() {
        return ((id3) instance.get()).H();
    }

    public static long readConfigLongO() {
        return ((id3) instance.get()).Q();
    }

    public static long readConfigLongP() {
        return ((id3) instance.get()).n();
    }

    public static long readConfigLongQ() {
        return ((id3) instance.get()).w();
    }

    public static long readConfigLongR() {
        return ((id3) instance.get()).E();
    }

    public static long readConfigLongS() {
        return ((id3) instance.get()).O();
    }

    public static long readConfigLongT() {
        return ((id3) instance.get()).Z();
    }

    public static long readConfigLongU() {
        return ((id3) instance.get()).t();
    }

    public static long readConfigLongV() {
        return ((id3) instance.get()).B();
    }

    public static long readConfigLongW() {
        return ((id3) instance.get()).K();
    }

    public static long readConfigLongX() {
        return ((id3) instance.get()).W();
    }

    public static long readConfigLongY() {
        return ((id3) instance.get()).q();
    }

    public static long readConfigLongZ() {
        return ((id3) instance.get()).y();
    }

    public static long readConfigLonga() {
        return ((id3) instance.get()).a();
    }

    public static long readConfigLongb() {
        return ((id3) instance.get()).J();
    }

    public static long readConfigLongc() {
        return ((id3) instance.get()).U();
    }

    public static long readConfigLongd() {
        return ((id3) instance.get()).p();
    }

    public static long readConfigLonge() {
        return ((id3) instance.get()).C();
    }

    public static long readConfigLongf() {
        return ((id3) instance.get()).M();
    }

    public static long readConfigLongg() {
        return ((id3) instance.get()).X();
    }

    public static long readConfigLongh() {
        return ((id3) instance.get()).s();
    }

    public static long readConfigLongi() {
        return ((id3) instance.get()).F();
    }

    public static long readConfigLongj() {
        return ((id3) instance.get()).P();
    }

    public static long readConfigLongk() {
        return ((id3) instance.get()).i();
    }

    public static long readConfigLongl() {
        return ((id3) instance.get()).R();
    }

    public static long readConfigLongm() {
        return ((id3) instance.get()).m();
    }

    public static long readConfigLongn() {
        return ((id3) instance.get()).x();
    }

    public static long readConfigLongo() {
        return ((id3) instance.get()).I();
    }

    /**
     * The String readers follow the same rule as the long readers: the method called, not the
     * reader's letter, decides the value.
     */
    public static String readConfigStringp() {
        return ((id3) instance.get()).T();
    }

    public static String readConfigStringq() {
        return ((id3) instance.get()).o();
    }

    public static String readConfigStringr() {
        return ((id3) instance.get()).A();
    }

    public static String readConfigStrings() {
        return ((id3) instance.get()).L();
    }

    public static String readConfigStringt() {
        return ((id3) instance.get()).V();
    }

    public static String readConfigStringu() {
        return ((id3) instance.get()).r();
    }

    public static String readConfigStringv() {
        return ((id3) instance.get()).D();
    }

    public static String readConfigStringw() {
        return ((id3) instance.get()).N();
    }

    public static String readConfigStringx() {
        return ((id3) instance.get()).Y();
    }

    public static String readConfigStringy() {
        return ((id3) instance.get()).u();
    }

    public static String readConfigStringz() {
        return ((id3) instance.get()).G();
    }

    /**
     * Every static reader casts this result to id3. The provider must therefore yield an id3, or
     * the first read fails with ClassCastException.
     */
    @Override
    public final Object get() {
        return (id3) provider.get();
    }
}
