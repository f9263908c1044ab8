/*
 * An immutable file entry in a listing. Size and modification time are OptionalLong so that
 * unknown values stay empty, as with offline items. Selection and error may be null and are
 * exposed only wrapped in Optional. accept passes this object to the visitor, so the LeafItem
 * overload of visit is chosen.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.selection.ItemSelection;

import java.util.Optional;
import java.util.OptionalLong;

public class LeafItem implements Leaf {

    private final String name;
    private final boolean link;
    /**
     * May be null when the selection model holds no state for this item.
     */
    private final ItemSelection selection;
    private final OptionalLong size;
    private final OptionalLong lastModified;
    /**
     * Null means the item has no error.
     */
    private final Error error;

    public LeafItem(
            String name,
            boolean link,
            OptionalLong size,
            OptionalLong lastModified,
            ItemSelection selection,
            Leaf.Error error
    ) {
        this.name = name;
        this.link = link;
        this.size = size;
        this.lastModified = lastModified;
        this.selection = selection;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Leaf.Type getType() {
        // Always ITEM, so an item sorts after any non-item leaf with the same name.
        return Type.ITEM;
    }

    public boolean isLink() {
        return link;
    }

    public OptionalLong getSize() {
        return size;
    }

    public OptionalLong getLastModified() {
        return lastModified;
    }

    /**
     * Turns a null selection into an empty Optional rather than exposing null.
     */
    Optional<ItemSelection> getItemSelection() {
        return selection == null ? Optional.empty() : Optional.of(selection);
    }

    public Optional<Error> getError() {
        return Optional.ofNullable(error);
    }

    @Override
    public void accept(LeafVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "LeafItem{" +
                "name='" + name + '\'' +
                ", link=" + link +
                ", selection=" + selection +
                ", size=" + size +
                ", lastModified=" + lastModified +
                ", error=" + error +
                '}';
    }
}
