/*
 * Read-only view of one writer's metadata: its name, class and instance ids, a backup schema
 * number, and components, excluded files and alternate location mappings read by index. It also
 * exposes an optional restore method and an XML form.
 */
package com.jalvelio.vss;

import java.util.Optional;
import java.util.UUID;

public interface VssWriterMetadata {
    public String getName();

    public UUID getClassId();

    public UUID getInstanceId();

    public int getBackupSchema();

    public int getComponentCount();

    public VssWriterMetadataComponent getComponent(int index);

    public int getExcludeFileCount();

    public VssWriterMetadataFileDescriptor getExcludeFile(int index);

    public Optional<VssWriterMetadataRestoreMethod> getRestoreMethod();

    public VssWriterMetadataFileDescriptor getAlternateLocationMapping(int index);

    public String saveAsXML();
}
