package com.jalvelio.util.file.nativefs;

/**
 * A directory entry filled in by {@link Win32FileNatives}.
 */
public class NativeWin32File extends FileInfoImp {
    public NativeWin32File(String parentPath) {
        super(parentPath);
    }
}
