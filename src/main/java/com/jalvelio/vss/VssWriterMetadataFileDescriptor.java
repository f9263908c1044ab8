/*
 * Describes a set of files by path, file spec, recursion flag, backup type mask and optional
 * alternate location.
 */
package com.jalvelio.vss;

import java.util.Optional;

public interface VssWriterMetadataFileDescriptor {
    public Optional<String> getAlternateLocation();

    public int getBackupTypeMask();

    public String getFileSpec();

    public String getPath();

    public boolean isRecursive();
}
