package unnamed;

import java.util.Iterator;

/**
 * An iterable over nothing; every iterator it gives is the shared empty one.
 */
public final class EmptyIterable implements Iterable {
    @Override
    public Iterator iterator() {
        return EmptyIterables.getEmptyIterator();
    }
}
