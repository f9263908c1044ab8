/*
 * Immutable value object implementing VssWriterComponent: the constructor stores a component type,
 * an optional name and logical path, an optional backup-success flag and three counts, and each
 * getter returns its field unchanged.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssComponentType;
import com.jalvelio.vss.VssWriterComponent;

import java.util.Optional;

public class BasicVssWriterComponent implements VssWriterComponent {
    private final VssComponentType componentType;
    private final Optional<String> componentName;
    private final Optional<String> logicalPath;
    /**
     * Three states rather than two: empty, true or false, so callers must treat empty separately
     * from false.
     */
    private final Optional<Boolean> backupSucceeded;
    /**
     * These counts are stored as passed; nothing checks that they are non-negative or matches them
     * against any list.
     */
    private final int partialFileCount;
    private final int alternateLocationMappingCount;
    private final int directedTargetCount;

    /**
     * Optional arguments are kept exactly as passed, so passing null instead of Optional.empty()
     * hands null to callers of the getters, who would then fail on the first Optional method call.
     */
    public BasicVssWriterComponent(VssComponentType componentType, Optional<String> componentName, Optional<String> logicalPath, Optional<Boolean> backupSucceeded, int partialFileCount, int alternateLocationMappingCount, int directedTargetCount) {
        this.componentType = componentType;
        this.componentName = componentName;
        this.logicalPath = logicalPath;
        this.backupSucceeded = backupSucceeded;
        this.partialFileCount = partialFileCount;
        this.alternateLocationMappingCount = alternateLocationMappingCount;
        this.directedTargetCount = directedTargetCount;
    }

    @Override
    public VssComponentType getComponentType() {
        return componentType;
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
    public Optional<Boolean> getBackupSucceeded() {
        return backupSucceeded;
    }

    @Override
    public int getPartialFileCount() {
        return partialFileCount;
    }

    @Override
    public int getAlternateLocationMappingCount() {
        return alternateLocationMappingCount;
    }

    @Override
    public int getDirectedTargetCount() {
        return directedTargetCount;
    }
}
