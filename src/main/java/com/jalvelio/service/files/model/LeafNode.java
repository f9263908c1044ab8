package com.jalvelio.service.files.model;

import com.jalvelio.selection.NodeSelection;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * Leaf for a directory node. The variant tells a plain folder, a folder link and a mount point
 * apart; ScanEntryLeafConverter picks it.
 */
public class LeafNode implements Leaf {

    private final String name;
    private final Variant variant;
    /**
     * Held as an OptionalLong rather than a nullable field, so the getter returns it unchanged.
     */
    private final OptionalLong lastModified;
    private final NodeSelection selection;
    private final Error error;

    public LeafNode(String name, Variant variant, OptionalLong lastModified, NodeSelection selection, Error error) {
        this.name = name;
        this.variant = variant;
        this.lastModified = lastModified;
        this.selection = selection;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public Type getType() {
        return Type.NODE;
    }

    /** @return {@link Variant} of this node */
    public Variant getVariant() {
        return variant;
    }

    /** @return last-modified of the node */
    public OptionalLong getLastModified() {
        return lastModified;
    }

    /** @return a NodeSelection or empty if it is not selected */
    Optional<NodeSelection> getNodeSelection() {
        // Empty when the node has no selection state.
        return selection == null ? Optional.empty() : Optional.of(selection);
    }

    /**
     * @return an error that occurred during scanning if an error occurred, empty otherwise
     */
    public Optional<Error> getError() {
        // Same result as the explicit null checks in the other getters.
        return Optional.ofNullable(error);
    }

    @Override
    public void accept(LeafVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "LeafNode{"
                + "name='" + name + '\''
                + ", variant=" + variant
                + ", lastModified=" + lastModified
                + ", selection=" + selection
                + ", error=" + error
                + '}';
    }

    /**
     * NORMAL - A regular directory node.
     * LINK - Symbolic link to a folder node.
     * MOUNT - Mount point referencing another volume.
     */
    public enum Variant {
        /**
         * MOUNT is used only for links that lead into a volume not already seen higher up the
         * path; all other links are LINK.
         */
        NORMAL, LINK, MOUNT
    }
}
