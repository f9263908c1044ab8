/*
 * Immutable leaf for a network volume in the file tree. It holds a name, an optional node
 * selection and an optional error, always reports Type.NETWORK, and hands itself to a LeafVisitor.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.selection.NodeSelection;

import java.util.Optional;

/**
 * {@link Leaf} for network volumes.
 */
public class LeafNetworkVolume implements Leaf {

    private final String name;
    private final NodeSelection selection;
    private final Error error;

    /**
     * Leaves the error null, so getError returns empty.
     */
    public LeafNetworkVolume(String name, NodeSelection selection) {
        this(name, selection, null);
    }

    public LeafNetworkVolume(String name, NodeSelection selection, Error error) {
        this.name = name;
        this.selection = selection;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public Type getType() {
        // The kind is fixed by the class and does not depend on any constructor argument.
        return Type.NETWORK;
    }

    /** @return a NodeSelection or empty if it is not selected */
    Optional<NodeSelection> getNodeSelection() {
        // A null selection becomes an empty Optional, so callers never see null here.
        return selection == null ? Optional.empty() : Optional.of(selection);
    }

    /** @return an Error if an error is present, empty otherwise */
    Optional<Error> getError() {
        return error == null ? Optional.empty() : Optional.of(error);
    }

    @Override
    public void accept(LeafVisitor visitor) {
        // The overload of visit for LeafNetworkVolume is chosen by the static type of this.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "LeafNetworkVolume{"
                + "name='" + name + '\''
                + ", selection=" + selection
                + ", error=" + error
                + '}';
    }
}
