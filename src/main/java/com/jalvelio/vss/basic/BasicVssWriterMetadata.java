/*
 * Immutable implementation of VssWriterMetadata that keeps every value given to its constructor
 * and answers each query from those fields. Components, excluded files and alternate locations are
 * each held as a list read through an index getter, with counts taken from the list size. The XML
 * form is a string supplied up front, not built from the other fields.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.jalvelio.vss.VssWriterMetadataRestoreMethod;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class BasicVssWriterMetadata implements VssWriterMetadata {
    private final String name;
    private final UUID classId;
    private final UUID instanceId;
    private final int backupSchema;
    /**
     * These lists are stored by reference, not copied, so a caller that later changes a list it
     * passed in changes what this object reports.
     */
    private final List<VssWriterMetadataComponent> componentList;
    private final List<VssWriterMetadataFileDescriptor> excludeFileList;
    private final Optional<VssWriterMetadataRestoreMethod> restoreMethod;
    private final List<VssWriterMetadataFileDescriptor> alternateLocations;
    private final String xml;

    /**
     * No argument is checked; a null list makes its count or index getter throw
     * NullPointerException on first use rather than here.
     */
    public BasicVssWriterMetadata(final String name, final UUID classId, final UUID instanceId, final int backupSchema, final Optional<VssWriterMetadataRestoreMethod> restoreMethod, final List<VssWriterMetadataComponent> componentList, final List<VssWriterMetadataFileDescriptor> excludeFileList, final List<VssWriterMetadataFileDescriptor> alternateLocations, final String xml) {
        this.name = name;
        this.classId = classId;
        this.instanceId = instanceId;
        this.backupSchema = backupSchema;
        this.restoreMethod = restoreMethod;
        this.componentList = componentList;
        this.excludeFileList = excludeFileList;
        this.alternateLocations = alternateLocations;
        this.xml = xml;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getClassId() {
        return classId;
    }

    @Override
    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public int getBackupSchema() {
        return backupSchema;
    }

    @Override
    public int getComponentCount() {
        return componentList.size();
    }

    /**
     * Index must be between 0 and getComponentCount() - 1; outside that range List.get throws.
     */
    @Override
    public VssWriterMetadataComponent getComponent(final int index) {
        return componentList.get(index);
    }

    @Override
    public int getExcludeFileCount() {
        return excludeFileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getExcludeFile(final int index) {
        return excludeFileList.get(index);
    }

    @Override
    public Optional<VssWriterMetadataRestoreMethod> getRestoreMethod() {
        return restoreMethod;
    }

    /**
     * This list has no size getter in this class, so an index at or past its size simply makes
     * List.get throw.
     */
    @Override
    public VssWriterMetadataFileDescriptor getAlternateLocationMapping(final int index) {
        return alternateLocations.get(index);
    }

    /**
     * Returned verbatim from the constructor; nothing checks that it agrees with the other fields.
     */
    @Override
    public String saveAsXML() {
        return xml;
    }
}
