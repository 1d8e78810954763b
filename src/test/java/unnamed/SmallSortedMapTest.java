/*
 * Checks SmallSortedMap with room for two array entries. The smallest keys sit sorted in the array
 * and larger ones in the overflow, and iteration runs over both in key order. Removal refills the
 * array from the overflow, and makeImmutable blocks put, entry setValue and iterator remove while
 * reads keep working.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** SmallSortedMap keeps the smallest keys in its array and the rest in the overflow. */
public class SmallSortedMapTest {

    /**
     * Capacity 2 makes the third key overflow; the empty anonymous subclass lets the test create
     * the map from just its two constructor arguments.
     */
    private static SmallSortedMap newMap() {
        return new SmallSortedMap(2, null) {
        };
    }

    /**
     * Collects keys in entry-set iteration order, which the tests compare with a sorted list.
     */
    private static List<Object> keys(SmallSortedMap map) {
        List<Object> keys = new ArrayList<>();
        for (Object entry : map.entrySet()) {
            keys.add(((Map.Entry) entry).getKey());
        }
        return keys;
    }

    @Test
    public void overflowHoldsTheLargestKeysAndIterationIsSorted() {
        SmallSortedMap map = newMap();
        map.put(5, "five");
        map.put(1, "one");
        map.put(3, "three");
        // The array is full with 1 and 3; 5 went past it.
        assertEquals(2, map.getArrayEntryCount());
        // Index 0 holds 1 even though 5 was put first, so inserts keep the array sorted.
        assertEquals(1, map.getArrayEntryAt(0).getKey());
        // A smaller key pushes the array's largest one (3) into the overflow.
        map.put(2, "two");
        // After putting 2 the array holds 1 and 2, and 3 is still found, now in the overflow.
        assertEquals(2, map.getArrayEntryAt(1).getKey());
        assertEquals("three", map.get(3));
        assertEquals(4, map.size());
        assertEquals(List.of(1, 2, 3, 5), keys(map));
        // Putting an existing key returns the old value and replaces it in place, leaving the size
        // at 4.
        assertEquals("two", map.put(2, "TWO"));
        assertEquals(4, map.size());
    }

    @Test
    public void removalRefillsTheArrayFromTheOverflow() {
        SmallSortedMap map = newMap();
        for (int i = 1; i <= 5; i++) {
            map.put(i, "v" + i);
        }
        // With 1 to 5 the array holds 1 and 2 and the overflow 3, 4 and 5; removing 1 moves 2 to
        // index 0.
        assertEquals("v1", map.remove(1));
        // The smallest overflow key moves into the array.
        assertEquals(3, map.getArrayEntryAt(1).getKey());
        assertEquals("v5", map.remove(5));
        // A key found in neither part is removed as null without changing the map.
        assertNull(map.remove(9));
        assertEquals(List.of(2, 3, 4), keys(map));

        // After the removals the array holds 2 and 3 and the overflow holds 4; removing 2 and 3
        // through the iterator pulls 4 into the array, leaving it the only entry and the count 1.
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!entry.getKey().equals(4)) {
                it.remove();
            }
        }
        assertEquals(List.of(4), keys(map));
        assertEquals(1, map.getArrayEntryCount());
    }

    @Test
    public void immutableMapRefusesChanges() {
        SmallSortedMap map = newMap();
        map.put(1, "one");
        map.put(2, "two");
        map.put(3, "three");
        // After makeImmutable reads still work, but put, setValue on an array entry and remove
        // through an entry-set iterator each throw UnsupportedOperationException.
        map.makeImmutable();
        assertEquals("three", map.get(3));
        try {
            map.put(4, "four");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            map.getArrayEntryAt(0).setValue("x");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            Iterator it = map.entrySet().iterator();
            it.next();
            it.remove();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // The refused changes leave all three entries in place.
        assertEquals(3, map.size());
    }
}
