// Stand-in for the native code protector's loader (not available): it binds no native code and
// decodes nothing, so the class that calls it still loads; a native method of that class, once
// called, fails with UnsatisfiedLinkError.
package daozhang;

public class Loader {
    public static void registerNativesForClass(int index, Class<?> clazz) {
        // Nothing to bind without the protector's native library.
    }
}
