/*
 * Classifies selection-tree nodes into eight kinds and groups them. getInstance derives a kind: a
 * kind passes through, a BackupTreeNode reports its own, a File is probed on disk, and any other
 * value, including null, yields null.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.util.file.FileUtils;

import java.io.File;

public enum BackupTreeNodeType {

    SET, COMPUTER, VOLUME, NETWORK, FOLDER, FILE, LOG, SCHEDULE;

    public boolean isFileSystemObject() {
        switch (this) {
        case VOLUME:
        case NETWORK:
        case FOLDER:
        case FILE:
            return true;

        default:
            return false;

        }
    }

    public boolean isFileOrFolder() {
        switch (this) {
        case FOLDER:
        case FILE:
            return true;

        default:
            return false;

        }
    }

    public static BackupTreeNodeType getInstance(Object data) {
        if (data instanceof BackupTreeNodeType) {
            return (BackupTreeNodeType)data;
        }
        if (data instanceof BackupTreeNode) {
            return ((BackupTreeNode)data).getNodeType();
        }
        // Any path that is not a directory, including one that does not exist, becomes FILE;
        // directories that FileUtils.isVolume accepts become VOLUME.
        if (data instanceof File) {
            File f = (File)data;
            if (f.isDirectory()) {
                if (FileUtils.isVolume(f.getAbsolutePath())) {
                    return VOLUME;
                }
                return FOLDER;
            }
            return FILE;
        }
        return null;
    }

}
