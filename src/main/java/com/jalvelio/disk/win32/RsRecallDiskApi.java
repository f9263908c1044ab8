package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;

import java.io.IOException;

/**
 * Asks the file system filter to bring the archived data of a stubbed file back.
 */
interface RsRecallDiskApi {
    RsRecallResult recallFile(SafeFileHandle handle, ItemRecallInfo recallInfo) throws IOException;

    SafeFileHandle createFile(String lpFileName, int dwDesiredAccess, int dwSharedMode,
            int dwCreationDisposition, int dwFlagsAndAttributes) throws IOException;

    int getReparsePoint(SafeFileHandle handle, byte[] reparseData) throws IOException;
}
