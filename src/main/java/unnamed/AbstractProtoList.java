package unnamed;

import java.util.AbstractList;

/**
 * A message's list with a modifiable flag; once made immutable it stays so.
 */
public abstract class AbstractProtoList extends AbstractList implements MutableProtoList {
    private boolean modifiable;

    protected AbstractProtoList(boolean modifiable) {
        this.modifiable = modifiable;
    }

    @Override
    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    public final void makeImmutable() {
        modifiable = false;
    }
}
