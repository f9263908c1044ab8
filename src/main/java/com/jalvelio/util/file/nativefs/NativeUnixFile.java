package com.jalvelio.util.file.nativefs;

/**
 * A directory entry filled in by {@link LinuxFileNatives}.
 */
public class NativeUnixFile extends FileInfoImp {
    public NativeUnixFile(String parentPath) {
        super(parentPath);
    }
}
