/*
 * Identifies a writer component by writer id, component type, optional logical path, name and
 * optional caption. All five are non-null, and all take part in equality and hashing. toString
 * joins path, name and caption into a readable label.
 */
package com.jalvelio.vss;

import com.google.common.base.Preconditions;

import java.util.Optional;

public class VssWriterComponentId {
    private final VssWriterId writerId;
    private final VssComponentType type;
    private final Optional<String> logicalPath;
    private final String name;
    private final Optional<String> caption;

    public VssWriterComponentId(VssWriterId writerId, VssWriterMetadataComponent component) {
        // Copies the identifying fields out of a metadata component.
        this(writerId, component.getType(), component.getLogicalPath(), component.getName(), component.getCaption());
    }
    public VssWriterComponentId(VssWriterId writerId, VssComponentType type, Optional<String> logicalPath, String name) {
        // Caption defaults to empty.
        this(writerId, type, logicalPath, name, Optional.empty());
    }
    public VssWriterComponentId(VssWriterId writerId, VssComponentType type, Optional<String> logicalPath, String name, Optional<String> caption) {
        // The null checks apply to the Optionals themselves; pass Optional.empty() for an absent
        // path or caption.
        Preconditions.checkNotNull(writerId, "writerId");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(logicalPath, "logicalPath");
        Preconditions.checkNotNull(caption, "caption");
        Preconditions.checkNotNull(name, "name");
        this.writerId = writerId;
        this.type = type;
        this.logicalPath = logicalPath;
        this.caption = caption;
        this.name = name;
    }

    public VssWriterId getWriterId() {
        return writerId;
    }

    public VssComponentType getType() {
        return type;
    }

    public Optional<String> getLogicalPath() {
        return logicalPath;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        // For example, logical path a, name b and caption c give a\b (c); with neither optional
        // present only b remains.
        return (logicalPath.isPresent() ? logicalPath.get() + "\\" : "") + name + (caption.isPresent() ? " (" + caption.get() + ")" : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VssWriterComponentId that = (VssWriterComponentId) o;

        if (!writerId.equals(that.writerId)) return false;
        if (type != that.type) return false;
        if (!logicalPath.equals(that.logicalPath)) return false;
        if (!name.equals(that.name)) return false;
        // Caption counts too, so two ids that differ only in caption are unequal and can sit side
        // by side in sets and maps.
        if (!caption.equals(that.caption)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, so equal ids hash alike.
        int result = writerId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + logicalPath.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + caption.hashCode();
        return result;
    }
}
