/*
 * Holds no entries itself: size, membership, changes and iteration all go through the map or
 * SmallSortedMap's access helpers, so the view always shows the map's current contents.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * SmallSortedMap's entry set: the array entries in key order, then the overflow entries. Adding
 * puts into the map; removing (also through the iterator) removes from it.
 */
public class EntrySetView extends AbstractSet {
    private final SmallSortedMap map;

    public EntrySetView(SmallSortedMap map, SortedMapMarker marker) {
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        return new EntryIterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        Map.Entry entry = (Map.Entry) o;
        Object existing = map.get(entry.getKey());
        Object value = entry.getValue();
        // The key is looked up through the map's get, then the values are compared by identity
        // first, so two nulls match, and then by equals.
        return existing == value || (existing != null && existing.equals(value));
    }

    @Override
    public boolean add(Object o) {
        // An equal entry already present returns false; otherwise put adds the entry or replaces
        // the value under that key.
        if (contains(o)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) o;
        map.put(entry.getKey(), entry.getValue());
        return true;
    }

    @Override
    public boolean remove(Object o) {
        Map.Entry entry = (Map.Entry) o;
        // Removal needs the value to match too, so a key present under another value leaves the
        // map untouched.
        if (contains(entry)) {
            map.remove(entry.getKey());
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        map.clear();
    }

    private final class EntryIterator implements Iterator {
        /**
         * Index of the last array entry returned, starting at -1 so the first next reads index 0;
         * past the array it keeps counting while overflow entries are served.
         */
        private int pos = -1;
        private boolean canRemove;
        private Iterator overflowIterator;

        @Override
        public boolean hasNext() {
            return pos + 1 < SmallSortedMap.accessEntryList(map).size()
                    || (!SmallSortedMap.accessOverflow(map).isEmpty() && overflowIterator().hasNext());
        }

        @Override
        public Object next() {
            canRemove = true;
            // With two array entries and one overflow entry, calls read pos 0 and 1 from the
            // array, then pos 2 goes to the overflow iterator.
            if (++pos < SmallSortedMap.accessEntryList(map).size()) {
                return SmallSortedMap.accessEntryList(map).get(pos);
            }
            if (SmallSortedMap.accessOverflow(map).isEmpty()) {
                throw new NoSuchElementException();
            }
            return overflowIterator().next();
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException("remove() without next()");
            }
            canRemove = false;
            SmallSortedMap.accessCheckMutable(map);
            if (pos < SmallSortedMap.accessEntryList(map).size()) {
                // The first overflow entry moves into the array, so the next one is at pos again.
                SmallSortedMap.accessRemoveArrayEntryAt(map, pos--);
                // The overflow map has just lost an entry, so the old iterator over it is dropped
                // and a new one is taken on the next overflow read.
                overflowIterator = null;
            } else {
                overflowIterator().remove();
            }
        }

        private Iterator overflowIterator() {
            if (overflowIterator == null) {
                overflowIterator = SmallSortedMap.accessOverflow(map).entrySet().iterator();
            }
            return overflowIterator;
        }
    }
}
