// Stand-in for the native code protector's hidden-string class (not available): its static
// initialiser hook decodes nothing and sets no field; the class's hidden strings stay unset.
package daozhang.hidden;

public class Hidden0 {
    public static void special_clinit_0_00(Class<?> clazz) {
        // Nothing to decode without the protector's native part.
    }
}
