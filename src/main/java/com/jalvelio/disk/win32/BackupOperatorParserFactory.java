/*
 * Opens a parser for a path and rejects files that are instant data stubs. It returns the opened
 * parser wrapped in SparseBackupOperatorParser. The file attributes used for the stub check come
 * from an earlier WIN32_FILE_BASIC_INFO entry when one is present, and otherwise from a fresh
 * query on the new handle. On every path that does not return the parser, it is closed before the
 * method exits.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.util.Optional;

public class BackupOperatorParserFactory {
    private final StringResource strRes;
    private final boolean processSecurity;
    private final InstantDataStubInputSupport instantDataStubInputSupport;

    public BackupOperatorParserFactory(StringResource strRes, boolean processSecurity, InstantDataStubInputSupport instantDataStubInputSupport) {
        this.strRes = strRes;
        this.processSecurity = processSecurity;
        this.instantDataStubInputSupport = instantDataStubInputSupport;
    }

    /**
     * Reuses attributes recorded earlier to avoid another query. The result is empty when the map
     * has no WIN32_FILE_BASIC_INFO entry.
     */
    private Optional<FileAttributeSet> tryExtractAttributeSet(ExtraMap extraMap) {
        final ExtraData fileBasicInfo = extraMap.get("WIN32_FILE_BASIC_INFO");
        if (fileBasicInfo == null) {
            return Optional.empty();
        }

        final BasicFileAttributeData attributeData = new BasicFileAttributeData(fileBasicInfo.getData());
        return Optional.of(new FileAttributeSet(attributeData.getFileAttributes()));
    }

    BackupOperatorParser create(TreePath path, String physicalPath, ExtraMap extraMap) throws IOException {
        return create(path, physicalPath, tryExtractAttributeSet(extraMap));
    }

    BackupOperatorParser create(TreePath path, String physicalPath, Optional<FileAttributeSet> attributeSetOptional) throws IOException {
        final BackupOperatorParserImpl parser = new BackupOperatorParserImpl(this.strRes, path, physicalPath, processSecurity);
        // Ownership passes to the caller only when handedOut is set. Any exception, including the
        // stub rejection or a failed basic-info read, leaves it false so the finally block closes
        // the handle.
        boolean handedOut = false;
        try {
            final FileAttributeSet attributeSet;
            if (attributeSetOptional.isPresent()) {
                attributeSet = attributeSetOptional.get();
            } else {
                attributeSet = new FileAttributeSet(parser.readFileBasicInfo().getFileAttributes());
            }

            final Optional<InstantDataStubInfo> optional = this.instantDataStubInputSupport.getStubInfo(attributeSet, parser);
            if (optional.isPresent()) {
                // The file was opened, but stub files are refused. The finally block closes the
                // parser before the exception leaves the method.
                throw new UnsupportedInstantDataStubException(strRes);
            }

            final BackupOperatorParser result = new SparseBackupOperatorParser(parser);
            handedOut = true;
            return result;
        } finally {
            if (!handedOut) {
                parser.close();
            }
        }
    }
}
