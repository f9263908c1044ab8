/*
 * Wraps a backup parser so that its read contexts come back as SparseBackupReadContext over a
 * peekable context. Every file information call, and close, goes straight to the inner parser. The
 * constructor puts a PeekableBackupOperatorParser in between because SparseBackupOperatorStream
 * looks at the next stream before taking it, to see whether it is another sparse block.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Iterator;

class SparseBackupOperatorParser implements BackupOperatorParser {
    private final PeekableBackupOperatorParser parser;

    SparseBackupOperatorParser(BackupOperatorParser parser) {
        this.parser = new PeekableBackupOperatorParser(parser);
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
    public SparseBackupReadContext newReadContext() {
        return new SparseBackupReadContext(parser.newReadContext());
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
