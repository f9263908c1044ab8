package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;

import java.io.IOException;

/**
 * Asks the file system filter to bring the archived data of a stubbed file back.
 */
interface RsRecallDiskApi {
    RsRecallResult recallFile(SafeFileHandle handle, ItemRecallInfo recallInfo) throws IOException;
}
