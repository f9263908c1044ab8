/*
 * A Linux subclass of UnixFile whose factory method creates more LinuxFile instances and whose
 * FileInfo view is backed by the file itself.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.util.file.FileInfo;

import java.io.File;

public class LinuxFile extends UnixFile {

    public LinuxFile(File parent, String child, FileInfo info) {
        super(parent, child, info);
    }

    /**
     * Returns a FileInfo view bound to this instance: the file, name, path and parent path come
     * from this LinuxFile. Size and last-modified are fixed at 0, the entry is always reported as
     * a directory, and every other flag is fixed at false.
     */
    @Override
    public FileInfo createFileInfo() {
        return new FileInfo() {

            @Override
            public File getFile() {
                return LinuxFile.this;
            }

            @Override
            public String getFileName() {
                return LinuxFile.this.getFileName();
            }

            @Override
            public long getFileSize() {
                return 0;
            }

            @Override
            public String getPath() {
                return LinuxFile.this.getPath();
            }

            @Override
            public String getParentPath() {
                return LinuxFile.this.getParentPath();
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
     * Overrides the UnixFile factory so files created through it are LinuxFile rather than another
     * UnixFile subclass.
     */
    @Override
    public UnixFile createFile(File parent, String child, FileInfo fileInfo) {
        return new LinuxFile(parent, child, fileInfo);
    }
}
