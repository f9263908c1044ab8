/*
 * Wraps a file opened for backup reading as a scan item whose streams are read through the
 * inherited context logic. Its extra role is hard-link detection from the parser's standard and
 * internal file information. close releases the read context first and then the parser that owns
 * the handle.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupOperatorItemInput extends BackupOperatorInput implements ItemInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorItemInput.class);
    private static final String PATH_JOINER = File.separator;

    private final BackupOperatorParser parser;

    BackupOperatorItemInput(StringResource strRes, TreePath path, BackupOperatorParser parser) throws IOException {
        super(strRes, path, parser.newReadContext());
        this.parser = parser;
    }

    /**
     * A file id is returned only when the link count exceeds 1. With a count of 2 or more, the id
     * from the internal information lets callers group the names of one file. An I/O failure is
     * logged and treated as "no hard link", so the scan goes on.
     */
    public Optional<HardLink> readHardLink() {
        try {
            final FileStandardInformation info = parser.readFileStandardInfo();

            if (info.getNumberOfLinks() > 1) {
                final FileInternalInformation internalInformation = parser.readFileInternalInfo();
                final long fileId = internalInformation.getFileId();
                return Optional.of(new Win32HardLink(fileId));
            }

            return Optional.empty();
        } catch (IOException ex) {
            LOGGER.warn(strRes.getString("could.not.read.hardlink.count.on.0"), path.getFullPath(PATH_JOINER), ex);
            return Optional.empty();
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the parser even if closing the context throws.
        try {
            super.close();
        } finally {
            this.parser.close();
        }
    }
}
