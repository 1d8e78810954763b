/*
 * Sorted map that keeps its smallest keys, up to maxArraySize of them, in a sorted list of
 * ArrayEntry searched by binary search, and puts larger keys in a TreeMap overflow. The invariant
 * is that every list key sorts before every overflow key, and the list is full whenever the
 * overflow holds anything. put keeps this by pushing the largest list entry into the overflow when
 * the list is full, and removing a list entry pulls the smallest overflow entry back.
 * makeImmutable sets a flag that every mutator checks first. Keys must be Comparable, and a key
 * that is not throws ClassCastException.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class SmallSortedMap extends AbstractMap {
   public final int maxArraySize;
   public List entryList;
   public Map overflow;
   public Map descendingOverflow;
   public boolean immutable;
   public volatile EntrySetView entrySetView;

   /**
    * The list and maps start as shared empty placeholders; the real ArrayList and TreeMap are made
    * on first insert. The marker argument is not used.
    */
   public SmallSortedMap(int maxArraySize, SortedMapMarker marker) {
      this.maxArraySize = maxArraySize;
      this.entryList = Collections.emptyList();
      this.overflow = Collections.emptyMap();
      this.descendingOverflow = Collections.emptyMap();
   }

   /**
    * These static accessors expose the private-state operations to code that holds only a map
    * reference.
    */
   public static Object accessRemoveArrayEntryAt(SmallSortedMap map, int index) {
      return map.removeArrayEntryAt(index);
   }

   public static List accessEntryList(SmallSortedMap map) {
      return map.entryList;
   }

   public static Map accessOverflow(SmallSortedMap map) {
      return map.overflow;
   }

   public static void accessCheckMutable(SmallSortedMap map) {
      map.checkMutable();
   }

   public final void checkMutable() {
      if (this.immutable) {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * checkMutable comes first so an immutable map never reaches the SortedMap cast of its
    * unmodifiable wrapper. The TreeMap and its descending view are made together on first call,
    * and later calls return the same TreeMap.
    */
   public final SortedMap getOverflowMap() {
      this.checkMutable();
      if (this.overflow.isEmpty() && !(this.overflow instanceof TreeMap)) {
         TreeMap treeMap = new TreeMap();
         this.overflow = treeMap;
         this.descendingOverflow = treeMap.descendingMap();
      }

      return (SortedMap)this.overflow;
   }

   public final boolean isImmutable() {
      return this.immutable;
   }

   /**
    * Only the overflow maps are wrapped; the list stays as it is and is protected by the immutable
    * flag that each mutator checks. Repeated calls do nothing.
    */
   public void makeImmutable() {
      if (!this.immutable) {
         Map current = this.overflow;
         this.overflow = current.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(this.overflow);
         current = this.descendingOverflow;
         this.descendingOverflow = current.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(this.descendingOverflow);
         this.immutable = true;
      }

   }

   @Override
   public final int size() {
      return this.entryList.size() + this.overflow.size();
   }

   @Override
   public final void clear() {
      this.checkMutable();
      if (!this.entryList.isEmpty()) {
         this.entryList.clear();
      }

      if (!this.overflow.isEmpty()) {
         this.overflow.clear();
      }

   }

   @Override
   public final boolean containsKey(Object key) {
      Comparable comparableKey = (Comparable)key;
      boolean contains;
      if (this.binarySearch(comparableKey) >= 0 || this.overflow.containsKey(comparableKey)) {
         contains = true;
      } else {
         contains = false;
      }

      return contains;
   }

   @Override
   public final Object get(Object key) {
      Comparable comparableKey = (Comparable)key;
      Object value;
      int index;
      // A list hit answers at once; otherwise the key can only be in the overflow, because of the
      // ordering invariant.
      if ((index = this.binarySearch(comparableKey)) >= 0) {
         value = ((ArrayEntry)this.entryList.get(index)).getValue();
      } else {
         value = this.overflow.get(comparableKey);
      }

      return value;
   }

   @Override
   public final Object put(Object key, Object value) {
      return this.putEntry((Comparable)key, value);
   }

   /**
    * Returns the old value for an existing list key, the TreeMap's result for an overflow put, and
    * null for a new list insert, even when that insert pushed an entry into the overflow. With
    * maxArraySize 3 and list keys [1, 5, 9], putting 4 searches to -2, so index 1; the list is
    * full, so 9 moves to the overflow and the list becomes [1, 4, 5]. Putting 12 then searches to
    * -4, index 3, and goes straight into the overflow.
    */
   public final Object putEntry(Comparable key, Object value) {
      this.checkMutable();
      int index = this.binarySearch(key);
      if (index >= 0) {
         return ((ArrayEntry)this.entryList.get(index)).setValue(value);
      } else {
         this.checkMutable();
         // The first real insert swaps the empty placeholder for an ArrayList sized to
         // maxArraySize.
         if (this.entryList.isEmpty() && !(this.entryList instanceof ArrayList)) {
            this.entryList = new ArrayList(this.maxArraySize);
         }

         index = -(index + 1);
         if (index >= this.maxArraySize) {
            return this.getOverflowMap().put(key, value);
         } else {
            int size = this.entryList.size();
            int limit = this.maxArraySize;
            if (size == limit) {
               // The last entry holds the largest list key, so moving it keeps every list key
               // below every overflow key.
               ArrayEntry evicted = (ArrayEntry)this.entryList.remove(limit - 1);
               this.getOverflowMap().put(evicted.getSortKey(), evicted.getValue());
            }

            this.entryList.add(index, new ArrayEntry(this, key, value));
            return null;
         }
      }
   }

   @Override
   public final Object remove(Object key) {
      this.checkMutable();
      Comparable comparableKey = (Comparable)key;
      int index = this.binarySearch(comparableKey);
      // A list hit refills the list from the overflow; on a miss, an empty overflow returns null
      // without touching the placeholder.
      return index >= 0 ? this.removeArrayEntryAt(index) : (this.overflow.isEmpty() ? null : this.overflow.remove(comparableKey));
   }

   @Override
   public final Set entrySet() {
      // The view is made lazily and cached, so later calls return the same object.
      if (this.entrySetView == null) {
         this.entrySetView = new EntrySetView(this, (SortedMapMarker)null);
      }

      return this.entrySetView;
   }

   public final int getArrayEntryCount() {
      return this.entryList.size();
   }

   public final Map.Entry getArrayEntryAt(int index) {
      return (Map.Entry)this.entryList.get(index);
   }

   public final Iterable getOverflowEntries() {
      return this.overflow.isEmpty() ? EmptyIterables.getEmptyIterable() : this.overflow.entrySet();
   }

   /**
    * When both maps split their entries the same way between list and overflow, the lists are
    * compared position by position and then the overflows; different splits fall back to comparing
    * the entry sets. Objects that are not SmallSortedMap use AbstractMap equality.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SmallSortedMap)) {
         return super.equals(other);
      } else {
         SmallSortedMap otherMap = (SmallSortedMap)other;
         int size = this.size();
         if (size != otherMap.size()) {
            return false;
         } else {
            int i;
            int arrayCount;
            if ((arrayCount = this.getArrayEntryCount()) == otherMap.getArrayEntryCount()) {
               for(i = 0; i < arrayCount; ++i) {
                  if (!this.getArrayEntryAt(i).equals(otherMap.getArrayEntryAt(i))) {
                     return false;
                  }
               }

               // If every entry is in the list, the list comparison already settled the question.
               if (arrayCount != size) {
                  return this.overflow.equals(otherMap.overflow);
               } else {
                  return true;
               }
            } else {
               return this.entrySet().equals(otherMap.entrySet());
            }
         }
      }
   }

   @Override
   public final int hashCode() {
      // Adds up the hashes of the list entries, then adds the overflow's hash, which for a TreeMap
      // is itself the sum of its entries' hashes.
      int i = 0;
      int count = this.getArrayEntryCount();

      int hash;
      for(hash = 0; i < count; ++i) {
         hash += ((ArrayEntry)this.entryList.get(i)).hashCode();
      }

      if (this.overflow.size() > 0) {
         hash += this.overflow.hashCode();
      }

      return hash;
   }

   /**
    * Returns the index of the key, or -(insertion point + 1) when absent. The last key is compared
    * first, so ascending inserts cost one comparison. With keys [2, 4, 6]: key 7 beats 6 and
    * returns -4 at once; key 5 loses to 6, then mid 1 (4) sets low to 2, mid 2 (6) sets high to 1,
    * and the loop ends with -3.
    */
   public final int binarySearch(Comparable key) {
      int low = 0;
      int size;
      if ((size = this.entryList.size()) + -1 >= 0) {
         int lastCompare = key.compareTo(((ArrayEntry)this.entryList.get(size - 1)).getSortKey());
         if (lastCompare > 0) {
            return -(size + 1);
         }

         if (lastCompare == 0) {
            return size - 1;
         }
      }

      int high;
      for(high = size - 1; low <= high; ) {
         int mid = (low + high) / 2;
         int compare = key.compareTo(((ArrayEntry)this.entryList.get(mid)).getSortKey());
         if (compare < 0) {
            high = mid - 1;
         } else {
            if (compare <= 0) {
               return mid;
            }
            low = mid + 1;
         }
      }

      int insertion = low + 1;
      return -insertion;
   }

   public final Object removeArrayEntryAt(int index) {
      this.checkMutable();
      Object value = ((ArrayEntry)this.entryList.remove(index)).getValue();
      // The first overflow entry holds the smallest overflow key, so adding it at the end of the
      // list keeps the list sorted and refills the freed slot.
      if (!this.overflow.isEmpty()) {
         Iterator iterator = this.getOverflowMap().entrySet().iterator();
         Map.Entry entry = (Map.Entry)iterator.next();
         List list = this.entryList;
         list.add(new ArrayEntry(this, (Comparable)entry.getKey(), entry.getValue()));
         iterator.remove();
      }

      return value;
   }
}
