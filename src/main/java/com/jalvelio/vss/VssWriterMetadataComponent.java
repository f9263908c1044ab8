/*
 * Read-only view of one component in a writer's metadata: its type, name, optional logical path
 * and caption, and two selectability flags. It also holds four indexed collections (files,
 * database files, database log files and dependencies), each read through a count method paired
 * with an index getter.
 */
package com.jalvelio.vss;

import java.util.Optional;

public interface VssWriterMetadataComponent {
    public VssComponentType getType();

    public String getName();

    public Optional<String> getLogicalPath();

    public Optional<String> getCaption();

    public boolean isSelectableForBackup();

    public boolean isSelectableForRestore();

    public int getFileCount();

    public VssWriterMetadataFileDescriptor getFile(int index);

    public int getDatabaseFileCount();

    public VssWriterMetadataFileDescriptor getDatabaseFile(int index);

    public int getDatabaseLogFileCount();

    public VssWriterMetadataFileDescriptor getDatabaseLogFile(int index);

    public int getDependencyCount();

    public VssWriterMetadataDependency getDependency(int index);
}
