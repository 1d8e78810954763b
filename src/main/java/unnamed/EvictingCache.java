package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries. Adding past that drops the least recently used entry and
 * hands it to the listener.
 */
public class EvictingCache {

    public interface EvictionListener {
        void onEvicted(Map.Entry entry);
    }

    private final LinkedHashMap<Object, Object> map;

    public EvictingCache(final int maxSize, final EvictionListener listener) {
        map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                listener.onEvicted(eldest);
                return true;
            }
        };
    }

    public synchronized Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
