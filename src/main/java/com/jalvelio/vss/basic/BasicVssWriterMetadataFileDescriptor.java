/*
 * Immutable implementation of VssWriterMetadataFileDescriptor: the constructor stores an optional
 * alternate location, a backup type mask, a file spec, a path and a recursion flag, and each
 * getter returns its field unchanged.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssWriterMetadataFileDescriptor;

import java.util.Optional;

public class BasicVssWriterMetadataFileDescriptor implements VssWriterMetadataFileDescriptor {
    private final Optional<String> alternateLocation;
    /**
     * Stored as a raw int; no bit in it is interpreted or validated in this class.
     */
    private final int backupTypeMask;
    private final String fileSpec;
    private final String path;
    private final boolean recursive;

    /**
     * Only alternateLocation is wrapped in Optional; fileSpec and path are plain strings taken
     * without null checks, so a null passed here is returned as null by their getters.
     */
    public BasicVssWriterMetadataFileDescriptor(Optional<String> alternateLocation, int backupTypeMask, String fileSpec, String path, boolean recursive) {
        this.alternateLocation = alternateLocation;
        this.backupTypeMask = backupTypeMask;
        this.fileSpec = fileSpec;
        this.path = path;
        this.recursive = recursive;
    }

    @Override
    public Optional<String> getAlternateLocation() {
        return alternateLocation;
    }

    @Override
    public int getBackupTypeMask() {
        return backupTypeMask;
    }

    @Override
    public String getFileSpec() {
        return fileSpec;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isRecursive() {
        return recursive;
    }
}
