/*
 * Holds one shared empty iterator and iterable, so callers get the same instances instead of new
 * allocations.
 */
package unnamed;

import java.util.Iterator;

public abstract class EmptyIterables {
   public static final Iterator emptyIterator = new EmptyIterator();
   public static final Iterable emptyIterable = new EmptyIterable();

   public static Iterator getEmptyIterator() {
      return emptyIterator;
   }

   public static Iterable getEmptyIterable() {
      return emptyIterable;
   }
}
