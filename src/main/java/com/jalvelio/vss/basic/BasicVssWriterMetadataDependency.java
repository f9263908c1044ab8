/*
 * Immutable implementation of VssWriterMetadataDependency that holds the three optional parts of a
 * dependency reference (component name, logical path and writer id) exactly as passed in.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssWriterMetadataDependency;

import java.util.Optional;
import java.util.UUID;

public class BasicVssWriterMetadataDependency implements VssWriterMetadataDependency {
    private final Optional<String> componentName;
    private final Optional<String> logicalPath;
    private final Optional<UUID> writerId;

    /**
     * Any combination of empty values is accepted, including all three, so nothing here guarantees
     * that a dependency identifies anything.
     */
    public BasicVssWriterMetadataDependency(Optional<String> componentName, Optional<String> logicalPath, Optional<UUID> writerId) {
        this.componentName = componentName;
        this.logicalPath = logicalPath;
        this.writerId = writerId;
    }

    @Override
    public Optional<String> getComponentName() {
        return componentName;
    }

    @Override
    public Optional<String> getLogicalPath() {
        return logicalPath;
    }

    @Override
    public Optional<UUID> getWriterId() {
        return writerId;
    }
}
