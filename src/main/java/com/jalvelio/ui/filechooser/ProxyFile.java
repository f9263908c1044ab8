/*
 * Presents a FileDesc received from the remote file service as a java.io.File. Existence,
 * absoluteness, directory status, paths and the parent are answered from the descriptor rather
 * than the local disk. Writes are always refused. Equality and hashing use the absolute path, so a
 * proxy compares by path with plain File objects too.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.dto.browse.FileDesc;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class ProxyFile extends File {
    private final FileDesc fileDesc;

    public ProxyFile(FileDesc fileDesc) {
        // The descriptor id becomes the underlying File path, so any method not overridden here
        // works on that id locally.
        super(fileDesc.getId());
        this.fileDesc = fileDesc;
    }

    public FileDesc getFileDesc() {
        return fileDesc;
    }

    @Override
    public boolean exists() {
        return fileDesc.isExists();
    }

    @Override
    public boolean isAbsolute() {
        return fileDesc.isAbsolute();
    }

    @Override
    public boolean isDirectory() {
        return fileDesc.isDirectory();
    }

    @Override
    public String getPath() {
        return fileDesc.getPath();
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public File getParentFile() {
        // The parent is a plain File, not a ProxyFile, so ProxyFileSystemView must look up its
        // descriptor again by path.
        String parentFile = fileDesc.getParentFile();
        if (parentFile == null) {
            return null;
        }
        return new File(parentFile);
    }

    @Override
    public File getCanonicalFile() throws IOException {
        // Returns itself without resolving anything, so no local file-system call is made.
        return this;
    }

    @Override
    public String getAbsolutePath() {
        return fileDesc.getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (Objects.isNull(o) || !(o instanceof File)) return false;
        File file = (File) o;
        return file.getAbsolutePath().equals(getAbsolutePath());
    }

    @Override
    public int hashCode() {
        // Uses a plain File's hash for the same path, keeping it in line with equals, which
        // compares against any File by absolute path.
        return new File(getAbsolutePath()).hashCode();
    }
}
