/*
 * Turns the successive streams of one backup-read context into typed item streams and folds the
 * metadata streams into a single MetaResult. readStream pulls the next raw stream from the context
 * and wraps it by stream id. Known metadata kinds get a named meta stream, plain data gets a data
 * stream, and every other id gets an unsupported wrapper. Each wrapper gets its own failure
 * handler, which logs the item's full path. readMeta calls readStream repeatedly until the context
 * is exhausted, so after it returns no streams remain to be read. close releases only the context.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.StreamInput;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BackupOperatorInput implements StreamInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorInput.class);
    /**
     * Separator used only to render the tree path in log messages.
     */
    private static final String PATH_JOINER = File.separator;

    final StringResource strRes;
    final TreePath path;
    /**
     * The context is the single source of streams for this input and is closed by close().
     */
    final BackupReadContext context;

    BackupOperatorInput(StringResource strRes, TreePath path, BackupReadContext context) {
        this.strRes = strRes;
        this.path = path;
        this.context = context;
    }

    /**
     * Consumes every remaining stream of the context, so it should be called once, and readStream
     * yields nothing afterwards.
     */
    public MetaResult readMeta() throws IOException {
        ExtraMap extraMap = ExtraMap.empty();
        int failureCount = 0;
        int suppressedFailureCount = 0;

        while (true) {
            Optional<ItemStream> streamOptional = readStream();

            if (!streamOptional.isPresent()) {
                break;
            }

            // Try-with-resources closes each stream, including the data streams skipped by
            // continue, before the next one is requested from the context.
            try (final ItemStream stream = streamOptional.get()) {
                if (!stream.isMeta()) {
                    continue; // data stream
                }

                ItemMetaStream meta = (ItemMetaStream) stream;
                // applyTo returns a new result rather than changing extraMap, so the map is
                // replaced each time and later streams build on earlier ones. The counts add up,
                // so streams reporting 1 and then 2 failures give a total of 3.
                final MetaResult result = meta.applyTo(extraMap);
                failureCount += result.getFailureCount();
                suppressedFailureCount += result.getSuppressedFailureCount();
                extraMap = result.getExtraMap();
            }
        }

        return new MetaResult(extraMap, failureCount, suppressedFailureCount);
    }

    /**
     * Returns empty only when the context has no further stream. Otherwise it always wraps the
     * stream, falling back to an unsupported wrapper for unknown ids.
     */
    public Optional<ItemStream> readStream() throws IOException {
        final BackupOperatorStream stream = context.nextStream();
        if (stream == null) {
            return Optional.empty();
        }
        switch (stream.getId()) {
            case Win32StreamId.BACKUP_DATA:
                // Handlers are passed as method references, so the wrapper decides when to build
                // its handler.
                return Optional.of(new Win32ItemDataStream(this::newDataFailureHandler, stream));

            case Win32StreamId.BACKUP_EA_DATA:
                return Optional.of(new Win32ItemMetaStream(this::newExtendedAttributesFailureHandler, "WIN32_EA_DATA", stream));

            case Win32StreamId.BACKUP_SECURITY_DATA:
                return Optional.of(new Win32ItemMetaStream(this::newSecurityDescriptorFailureHandler, "WIN32_SECURITY_DESCRIPTOR", stream));

            case Win32StreamId.BACKUP_ALTERNATE_DATA:
                return Optional.of(new Win32UnsupportedItemMetaStream(this::newAlternateDataFailureHandler, stream));

            case Win32StreamId.BACKUP_LINK:
                return Optional.of(new Win32UnsupportedItemMetaStream(this::newLinkFailureHandler, stream));

            case Win32StreamId.BACKUP_PROPERTY_DATA:
                return Optional.of(new Win32UnsupportedItemMetaStream(this::newPropertyDataFailureHandler, stream));

            case Win32StreamId.BACKUP_OBJECT_ID:
                return Optional.of(new Win32ItemMetaStream(this::newObjectIdFailureHandler, "WIN32_OBJECT_ID", stream));

            case Win32StreamId.BACKUP_REPARSE_DATA:
                return Optional.of(new Win32ItemMetaStream(this::newReparseDataFailureHandler, "WIN32_REPARSE_POINT", stream));

            case Win32StreamId.BACKUP_SPARSE_BLOCK:
                return Optional.of(new Win32UnsupportedItemMetaStream(this::newSparseBlockFailureHandler, stream));

            case Win32StreamId.BACKUP_TXFS_DATA:
                return Optional.of(new Win32UnsupportedItemMetaStream(this::newTxfsDataFailureHandler, stream));

            // Any id not matched above, including ones with no named case, is wrapped as
            // unsupported and reported with its hex id.
            default:
                return Optional.of(new Win32UnsupportedItemMetaStream(this::newUnknownFailureHandler, stream));
        }
    }

    private ItemStreamFailureHandler newDataFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.data.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newSecurityDescriptorFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.security.data.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newReparseDataFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.reparse.data.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newExtendedAttributesFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.ea.data.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newObjectIdFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.object.id.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newAlternateDataFailureHandler() {
        // Alternate data streams use suppress and debug-level logging, unlike every other kind,
        // which uses report and warn. Their skips therefore count as suppressed failures and name
        // the stream.
        return ItemStreamFailureHandler.suppress(stream -> LOGGER.debug(strRes.getString("skipping.stream.alternate.data.0.on.1"), stream.getName(), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newLinkFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.link.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newPropertyDataFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.property.data.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newSparseBlockFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.sparse.block.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newTxfsDataFailureHandler() {
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.txfs.data.on.0"), this.path.getFullPath(PATH_JOINER)));
    }

    private ItemStreamFailureHandler newUnknownFailureHandler() {
        // The raw id is printed in hex, so an id of 16 is logged as "0x10".
        return ItemStreamFailureHandler.report(stream -> LOGGER.warn(strRes.getString("skipping.stream.0.on.1"), "0x" + Integer.toHexString(stream.getId()), this.path.getFullPath(PATH_JOINER)));
    }

    /**
     * Releases only the context. Subclasses that hold a parser close it themselves after calling
     * this.
     */
    public void close() throws IOException {
        this.context.close();
    }
}
