/*
 * A macOS subclass of UnixFile whose factory method creates more MacFile instances and whose
 * FileInfo view is backed by the file itself.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.util.file.FileInfo;

import java.io.File;

public class MacFile extends UnixFile {

    public MacFile(File parent, String child, FileInfo info) {
        super(parent, child, info);
    }

    /**
     * Returns a FileInfo view bound to this instance: the file, name, path and parent path come
     * from this MacFile. Size and last-modified are fixed at 0, the entry is always reported as a
     * directory, and every other flag is fixed at false.
     */
    @Override
    public FileInfo createFileInfo() {
        return new FileInfo() {

            @Override
            public File getFile() {
                return MacFile.this;
            }

            @Override
            public String getFileName() {
                return MacFile.this.getFileName();
            }

            @Override
            public long getFileSize() {
                return 0;
            }

            @Override
            public String getPath() {
                return MacFile.this.getPath();
            }

            @Override
            public String getParentPath() {
                return MacFile.this.getParentPath();
            }

            @Override
            public boolean isDirectory() {
                return true;
            }

            @Override
            public boolean isHidden() {
                return false;
            }

            @Override
            public boolean isLink() {
                return false;
            }

            @Override
            public boolean isJunctionPoint() {
                return false;
            }

            @Override
            public boolean isSpecialFile() {
                return false;
            }

            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public long getLastModified() {
                return 0;
            }
        };
    }

    /**
     * Overrides the UnixFile factory so files created through it are MacFile rather than another
     * UnixFile subclass.
     */
    @Override
    public UnixFile createFile(File parent, String child, FileInfo fileInfo) {
        return new MacFile(parent, child, fileInfo);
    }
}
