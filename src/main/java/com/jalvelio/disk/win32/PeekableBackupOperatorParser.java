/*
 * Wraps a backup parser and forwards every call unchanged, except that each read context it opens
 * is wrapped in a PeekableBackupReadContext. SparseBackupOperatorStream needs that wrapper so it
 * can look at the next stream before taking it.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Iterator;

class PeekableBackupOperatorParser implements BackupOperatorParser {
    private final BackupOperatorParser parser;

    PeekableBackupOperatorParser(BackupOperatorParser parser) {
        this.parser = parser;
    }

    @Override
    public SafeFileHandle getHandle() {
        return parser.getHandle();
    }

    @Override
    public FileBasicInformation readFileBasicInfo() throws IOException {
        return parser.readFileBasicInfo();
    }

    @Override
    public FileAttributeTagInformation readFileAttributeTagInfo() throws IOException {
        return parser.readFileAttributeTagInfo();
    }

    @Override
    public FileInternalInformation readFileInternalInfo() throws IOException {
        return parser.readFileInternalInfo();
    }

    @Override
    public FileStandardInformation readFileStandardInfo() throws IOException {
        return parser.readFileStandardInfo();
    }

    @Override
    public Iterator<FileStreamInformation> readFileStreamInfo() throws IOException {
        return parser.readFileStreamInfo();
    }

    @Override
    public PeekableBackupReadContext newReadContext() {
        // A fresh wrapper is made on each call, so peeked state is never shared between read
        // contexts.
        return new PeekableBackupReadContext(parser.newReadContext());
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
