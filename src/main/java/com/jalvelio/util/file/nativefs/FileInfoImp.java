/*
 * Holds one directory entry whose fields are set by the native find calls, and reads them back
 * through FileInfo. Every boolean flag tests one bit of attributes. The path is built from
 * parentPath and fileName through java.io.File, so getFile and getPath need fileName to be set
 * first, or the File constructor throws NullPointerException.
 */
package com.jalvelio.util.file.nativefs;

import com.jalvelio.util.file.FileInfo;

import java.io.File;

/**
 * A directory entry as the native find calls fill it in: they set the fields of the object
 * passed to them.
 */
public class FileInfoImp implements FileInfo {
    /** Attribute bits set by the native calls. */
    public static final int ATTR_DIRECTORY = 0x1;
    /**
     * Each constant is its own bit, so flags combine with OR. For example, a hidden directory has
     * attributes 0x3, and 0x21 means a locked directory.
     */
    public static final int ATTR_HIDDEN = 0x2;
    public static final int ATTR_LINK = 0x4;
    public static final int ATTR_JUNCTION = 0x8;
    public static final int ATTR_SPECIAL = 0x10;
    public static final int ATTR_LOCKED = 0x20;

    protected final String parentPath;
    protected String fileName;
    protected long fileSize;
    protected long lastModified;
    protected int attributes;

    public FileInfoImp(String parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public File getFile() {
        // A new File is built on every call, from the fixed parent and the current fileName.
        return new File(parentPath, fileName);
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getPath() {
        return getFile().getPath();
    }

    @Override
    public String getParentPath() {
        return parentPath;
    }

    @Override
    public boolean isDirectory() {
        return (attributes & ATTR_DIRECTORY) != 0;
    }

    @Override
    public boolean isHidden() {
        return (attributes & ATTR_HIDDEN) != 0;
    }

    @Override
    public boolean isLink() {
        return (attributes & ATTR_LINK) != 0;
    }

    @Override
    public boolean isJunctionPoint() {
        return (attributes & ATTR_JUNCTION) != 0;
    }

    @Override
    public boolean isSpecialFile() {
        return (attributes & ATTR_SPECIAL) != 0;
    }

    @Override
    public boolean isLocked() {
        return (attributes & ATTR_LOCKED) != 0;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
