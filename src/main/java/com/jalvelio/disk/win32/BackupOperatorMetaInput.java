/*
 * Restricts backup-read input to metadata streams. readStream drops every stream that accept hands
 * to the skip callback, and readMeta then insists that only meta streams remain. The parser is
 * held so that basic file information can be queried directly. close releases the context before
 * the parser.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;

class BackupOperatorMetaInput extends BackupOperatorInput {
    private final BackupOperatorParser parser;
    private final BackupOperatorItemDataStreamSkipped dataStreamSkipped;

    BackupOperatorMetaInput(StringResource strRes, TreePath path, BackupOperatorParser parser, BackupOperatorItemDataStreamSkipped dataStreamSkipped) {
        super(strRes, path, parser.newReadContext());
        this.parser = parser;
        this.dataStreamSkipped = dataStreamSkipped;
    }

    /**
     * Queries the handle directly instead of going through the backup-read streams.
     */
    FileBasicInformation readFileBasicInfo() throws IOException {
        return this.parser.readFileBasicInfo();
    }

    @Override
    public Optional<ItemStream> readStream() throws IOException {
        Optional<ItemStream> itemStream;

        // Streams are drawn until one is not handed to the skip callback or the context runs out,
        // so callers never receive a skipped stream.
        do {
            itemStream = super.readStream();
        } while (itemStream.isPresent() && itemStream.get().accept(this.dataStreamSkipped));

        return itemStream;
    }

    @Override
    public MetaResult readMeta() throws IOException {
        ExtraMap extraMap = ExtraMap.empty();
        int failureCount = 0;
        int suppressedFailureCount = 0;

        while (true) {
            Optional<ItemStream> streamOptional = readStream();

            if (!streamOptional.isPresent()) {
                break;
            }

            try (final ItemStream stream = streamOptional.get()) {
                // A data stream getting past readStream breaks the skip filter's contract, so it
                // fails with IllegalStateException rather than being ignored.
                Preconditions.checkState(stream.isMeta(), "data stream must be skipped");

                ItemMetaStream meta = (ItemMetaStream) stream;
                final MetaResult result = meta.applyTo(extraMap);
                failureCount += result.getFailureCount();
                suppressedFailureCount += result.getSuppressedFailureCount();
                extraMap = result.getExtraMap();
            }
        }

        return new MetaResult(extraMap, failureCount, suppressedFailureCount);
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the parser even when closing the context throws.
        try {
            super.close();
        } finally {
            this.parser.close();
        }
    }
}
