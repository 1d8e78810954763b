package unnamed;

import java.lang.ref.Reference;

/**
 * Gets a listener back from what holds it: the referent of a reference, otherwise the object
 * itself.
 */
public final class ListenerUtils {
    private ListenerUtils() {
    }

    public static Object unwrap(Object holder) {
        return holder instanceof Reference ? ((Reference<?>) holder).get() : holder;
    }
}
