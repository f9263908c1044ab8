/*
 * Turns each PayloadResult into statistics updates and a log line by double dispatch: the Consumer
 * entry point hands the result to one visitor that holds the string resources and the statistics
 * accumulator. Each result kind updates its own set of counters: added items update added sizes,
 * unchanged and patched items share logPatched, and metadata-only results update meta-changed
 * size. The three error kinds record meta errors, and added and patched errors also record a
 * ProcessError. Only the four success kinds add to the processed item size.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.ProcessError;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadResultLogger implements Consumer<PayloadResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PayloadResultLogger.class);

    private final PayloadResultLoggerVisitor visitor;

    /**
     * Both arguments are checked here because the visitor constructor does no checks of its own.
     */
    PayloadResultLogger(ProcessedStatisticsAccumulator statistics, StringResource strRes) {
        Preconditions.checkNotNull(strRes, "strRes");
        Preconditions.checkNotNull(statistics, "statistics");

        this.visitor = new PayloadResultLoggerVisitor(strRes, statistics);
    }

    @Override public void accept(PayloadResult result) {
        result.accept(visitor);
    }

    public static
    class PayloadResultLoggerVisitor implements PayloadResult.Visitor {
        private final StringResource strRes;
        private final ProcessedStatisticsAccumulator statistics;

        PayloadResultLoggerVisitor(StringResource strRes, ProcessedStatisticsAccumulator statistics) {
            this.strRes = strRes;
            this.statistics = statistics;
        }

        @Override public void visit(PayloadResult.Added result) {
            // The total size counts toward both added size and processed size, while the patch
            // size is the part actually sent, logged as the second size after the "to" text.
            statistics.addAddedSize(result.getTotalSize());
            statistics.addAddedSentSize(result.getPatchSize());
            statistics.addMetaErrors(result.getMetaErrorCount());
            statistics.addItemProcessSize(result.getTotalSize());
            LOGGER.info("{} {} ({} {} {})",
                        strRes.getString("added"),
                        result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                        BytesToSize.format(result.getTotalSize()),
                        strRes.getString("to"),
                        BytesToSize.format(result.getPatchSize()));
        }

        @Override public void visit(PayloadResult.Unchanged result) {
            // An unchanged item is recorded as a patch with nothing sent: a 5 MB file adds 5 MB to
            // previous, changed and processed size and 0 to changed-sent size.
            logPatched(result.getPath(), result.getTotalSize(), result.getTotalSize(), 0, result.getMetaErrorCount());
        }

        /**
         * Metadata-only results leave the added and changed sizes alone; they count as meta
         * changed and as processed.
         */
        @Override public void visit(PayloadResult.MetadataPatched result) {
            statistics.addMetaErrors(result.getMetaErrorCount());
            statistics.addMetaChangedSize(result.getTotalSize());
            statistics.addItemProcessSize(result.getTotalSize());
            LOGGER.info("{} {}",
                        strRes.getString("metadata.patched"),
                        result.getPath().getFullPath(Joiner.on(File.separatorChar)));
        }

        @Override public void visit(PayloadResult.Patched result) {
            // The log line has the form previous + sent -> total, for example an 8 MB file patched
            // with 1 MB sent to become 9 MB.
            logPatched(result.getPath(), result.getPreviousTotalSize(), result.getTotalSize(),
                                         result.getPatchSize(), result.getMetaErrorCount());
        }

        /**
         * Shared by unchanged and patched results, so both feed the same previous, changed, sent
         * and processed totals.
         */
        private void logPatched(TreePath path, long previousTotalSize, long totalSize,
                                long patchedSize, int metaErrorCount) {
            statistics.addPreviousSize(previousTotalSize);
            statistics.addChangedSize(totalSize);
            statistics.addChangedSentSize(patchedSize);
            statistics.addMetaErrors(metaErrorCount);
            statistics.addItemProcessSize(totalSize);
            LOGGER.info("{} {} ({} + {} -> {})",
                    strRes.getString("patched"),
                    path.getFullPath(Joiner.on(File.separatorChar)),
                    BytesToSize.format(previousTotalSize),
                    BytesToSize.format(patchedSize),
                    BytesToSize.format(totalSize));
        }

        @Override public void visit(PayloadResult.AddedError result) {
            Exception exception = result.getException();
            // Error results add nothing to the added or processed sizes; the ProcessError keeps
            // the path and total size for the error list, and SLF4J logs the trailing exception
            // with its stack trace.
            statistics.addAddedItemError(new ProcessError(result.getPath(), result.getTotalSize()));
            statistics.addMetaErrors(result.getMetaErrorCount());
            LOGGER.error("{}", exception.getMessage(), exception);
        }

        @Override public void visit(PayloadResult.PatchedError result) {
            Exception exception = result.getException();
            // Same bookkeeping as an added error, but recorded in the patched error list.
            statistics.addPatchedItemError(new ProcessError(result.getPath(), result.getTotalSize()));
            statistics.addMetaErrors(result.getMetaErrorCount());
            LOGGER.error("{}", exception.getMessage(), exception);
        }

        @Override public void visit(PayloadResult.MetadataPatchedError result) {
            // Metadata read failures are logged as warnings and add no ProcessError; the exception
            // is the trailing argument, which SLF4J treats as the throwable when no placeholder is
            // left for it.
            statistics.addMetaErrors(result.getMetaErrorCount());
            LOGGER.warn(strRes.getString("reading.meta.for.failed"),
                    result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                    result.getException());
        }
    }
}
