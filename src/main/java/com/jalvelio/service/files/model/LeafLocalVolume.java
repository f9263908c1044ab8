/*
 * A volume entry of type LOCAL that carries an optional node selection and an optional error. The
 * two-argument constructor passes a null error, which the getters report as an empty Optional.
 * accept passes this object to the visitor, so the LeafLocalVolume overload of visit is chosen.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.selection.NodeSelection;

import java.util.Optional;

public class LeafLocalVolume implements Leaf {

    private final String name;
    private final NodeSelection selection;
    private final Error error;

    /**
     * Use this constructor for a volume with no error; it delegates with error set to null.
     */
    public LeafLocalVolume(String name, NodeSelection selection) {
        this(name, selection, null);
    }

    public LeafLocalVolume(String name, NodeSelection selection, Error error) {
        this.name = name;
        this.selection = selection;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Leaf.Type getType() {
        // LOCAL comes second in Type order, so a local volume sorts before a network volume, node
        // or item with the same name.
        return Type.LOCAL;
    }

    Optional<NodeSelection> getNodeSelection() {
        return selection == null ? Optional.empty() : Optional.of(selection);
    }

    /**
     * Empty when the volume was built without an error.
     */
    Optional<Error> getError() {
        return error == null ? Optional.empty() : Optional.of(error);
    }

    @Override
    public void accept(LeafVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "LeafLocalVolume{" +
                "name='" + name + '\'' +
                ", selection=" + selection +
                ", error=" + error +
                '}';
    }
}
