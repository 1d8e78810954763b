package unnamed;

import java.util.List;

/**
 * A message's list that can be frozen: once made immutable, changing it throws.
 */
public interface MutableProtoList extends List {
    boolean isModifiable();

    void makeImmutable();
}
