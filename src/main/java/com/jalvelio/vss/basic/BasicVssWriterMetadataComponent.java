/*
 * Immutable implementation of VssWriterMetadataComponent that stores a component's type, name,
 * optional logical path and caption, two selectability flags and four lists. The lists hold plain
 * files, database files, database log files and dependencies, and each is exposed only through a
 * count method returning its size and an index getter delegating to List.get. Callers walk a
 * collection by asking for its count first and then indexing from 0 up to count - 1. No value is
 * checked or copied on the way in.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssComponentType;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.VssWriterMetadataDependency;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;

import java.util.List;
import java.util.Optional;

public class BasicVssWriterMetadataComponent implements VssWriterMetadataComponent {
    private final VssComponentType type;
    private final String name;
    private final Optional<String> logicalPath;
    private final Optional<String> caption;
    /**
     * The backup and restore flags are independent; a component may be selectable for one and not
     * the other.
     */
    private final boolean isSelectableForBackup;
    private final boolean isSelectableForRestore;
    /**
     * Held by reference, so changes made through the caller's list after construction show up in
     * the counts and getters.
     */
    private final List<VssWriterMetadataFileDescriptor> fileList;
    private final List<VssWriterMetadataFileDescriptor> databaseFileList;
    private final List<VssWriterMetadataFileDescriptor> databaseLogFileList;
    private final List<VssWriterMetadataDependency> dependencyList;

    /**
     * Nulls are not rejected: a null list is only noticed when its count or getter is called and
     * throws NullPointerException, and a null Optional reaches callers unchanged.
     */
    public BasicVssWriterMetadataComponent(final VssComponentType type, final String name, final Optional<String> logicalPath, final Optional<String> caption, final boolean isSelectableForBackup, final boolean isSelectableForRestore, final List<VssWriterMetadataFileDescriptor> fileList, final List<VssWriterMetadataFileDescriptor> databaseFileList, final List<VssWriterMetadataFileDescriptor> databaseLogFileList, final List<VssWriterMetadataDependency> dependencyList) {
        this.type = type;
        this.name = name;
        this.logicalPath = logicalPath;
        this.caption = caption;
        this.isSelectableForBackup = isSelectableForBackup;
        this.isSelectableForRestore = isSelectableForRestore;
        this.fileList = fileList;
        this.databaseFileList = databaseFileList;
        this.databaseLogFileList = databaseLogFileList;
        this.dependencyList = dependencyList;
    }

    @Override
    public VssComponentType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Optional<String> getLogicalPath() {
        return logicalPath;
    }

    @Override
    public Optional<String> getCaption() {
        return caption;
    }

    @Override
    public boolean isSelectableForBackup() {
        return isSelectableForBackup;
    }

    @Override
    public boolean isSelectableForRestore() {
        return isSelectableForRestore;
    }

    /**
     * For a fileList of two descriptors this returns 2, and getFile then accepts 0 or 1;
     * getFile(2) throws from List.get.
     */
    @Override
    public int getFileCount() {
        return fileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getFile(final int index) {
        return fileList.get(index);
    }

    @Override
    public int getDatabaseFileCount() {
        return databaseFileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getDatabaseFile(final int index) {
        return databaseFileList.get(index);
    }

    @Override
    public int getDatabaseLogFileCount() {
        return databaseLogFileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getDatabaseLogFile(final int index) {
        return databaseLogFileList.get(index);
    }

    /**
     * Dependency entries may each leave every field empty, so a count above zero does not
     * guarantee that any dependency names a component or writer.
     */
    @Override
    public int getDependencyCount() {
        return dependencyList.size();
    }

    @Override
    public VssWriterMetadataDependency getDependency(final int index) {
        return dependencyList.get(index);
    }
}
