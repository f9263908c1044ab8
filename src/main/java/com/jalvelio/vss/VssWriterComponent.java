/*
 * Read-only view of one writer component: its type, optional name, logical path and backup result,
 * plus three counts.
 */
package com.jalvelio.vss;

import java.util.Optional;

public interface VssWriterComponent {
    VssComponentType getComponentType();
    Optional<String> getComponentName();
    Optional<String> getLogicalPath();
    Optional<Boolean> getBackupSucceeded();
    int getPartialFileCount();
    int getAlternateLocationMappingCount();
    int getDirectedTargetCount();
}
