/*
 * Restore-side VSS set that lists its included components and takes a file restore status for each
 * component.
 */
package com.jalvelio.vss;

public interface VssRestoreSet extends VssSet {
    Iterable<VssWriterComponentId> getExplicitlyIncludedComponents();
    void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus status);
}
