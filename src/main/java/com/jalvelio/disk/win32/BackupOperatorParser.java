/*
 * Operations on one opened file handle: information queries, backup-read contexts, and close() to
 * release the handle.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

interface BackupOperatorParser extends Closeable {
    SafeFileHandle getHandle();

    FileBasicInformation readFileBasicInfo() throws IOException;

    FileAttributeTagInformation readFileAttributeTagInfo() throws IOException;

    FileInternalInformation readFileInternalInfo() throws IOException;

    FileStandardInformation readFileStandardInfo() throws IOException;

    Iterator<FileStreamInformation> readFileStreamInfo() throws IOException;

    BackupReadContext newReadContext();

    @Override
    void close() throws IOException;
}
