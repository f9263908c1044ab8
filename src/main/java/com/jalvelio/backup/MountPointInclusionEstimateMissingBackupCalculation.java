/*
 * Walks a mount point's local index again and hands every entry to a newly obtained
 * IndexEntryVisitor, so that items or chunks absent from the backup can be estimated. execute
 * returns at once if already cancelled. Otherwise it resets the statistics accumulators, reads the
 * index in sequence through the mount output's reader, and checks cancellation after each entry.
 * Read failures and cancellation leave execute as PayloadInterruptedException or
 * PayloadProduceException.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.function.Supplier;

/**
 * This calculation passes every entry of the local index to a payload producer, so that missing items or chunks
 * can be identified.
 */
public class MountPointInclusionEstimateMissingBackupCalculation implements MountPointCalculation<BackupProgress, BackupResult> {
    private final BackupAccumulator accumulator;
    private final CancellationToken cancellationToken;
    /**
     * Called once per execute, so each run gets its own visitor.
     */
    private final Supplier<IndexEntryVisitor> indexEntryVisitorSupplier;
    private final StringResource strRes;
    private final TreePath mountPoint;
    private final MountPointBackupOutputControl mountOutput;

    public MountPointInclusionEstimateMissingBackupCalculation(TreePath mountPoint,
                                                               BackupAccumulator accumulator,
                                                               CancellationToken cancellationToken,
                                                               MountPointBackupOutputControl mountOutput,
                                                               Supplier<IndexEntryVisitor> indexEntryVisitorSupplier,
                                                               StringResource strRes) {
        this.mountPoint = mountPoint;
        this.mountOutput = mountOutput;
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
        this.indexEntryVisitorSupplier = indexEntryVisitorSupplier;
        this.strRes = strRes;
    }

    @Override
    public String getName() {
        return String.format("%s missing-estimation", mountPoint.getDisplayName());
    }

    @Override
    public StatisticsAccumulator<BackupProgress, BackupResult> getAccumulator() {
        return accumulator;
    }

    /**
     * If cancellation has been requested, do nothing. Otherwise execute the backup sequence.
     * 
     * @throws PayloadProduceException When an {@link IOException} occurs while reading the index.
     * @throws PayloadInterruptedException When an {@link InterruptedIOException} occurs while reading the index.
     */
    @Override
    public void execute() {
        // A run cancelled before it starts returns silently, with no exception and no accumulator
        // reset.
        if (cancellationToken.isCancelled()) { return; }

        final String mountPointDisplayPath = mountPoint.getDisplayPath(File.separator);
        // The named scope is closed by try-with-resources whether processing completes or throws.
        try (NamedThreadScope ignored = new NamedThreadScope("Re-estimate Mount Point " + mountPointDisplayPath)){
            //Do not reset progress information here, but only reset statistics accumulators.
            accumulator.resetStatisticsAccumulators();

            final IndexEntryVisitor indexEntryVisitor = indexEntryVisitorSupplier.get();
            try {
                processEntries(indexEntryVisitor);
            }
            catch (InterruptedIOException e) {
                final String message = MessageFormat.format(strRes.getString("cancelled.backup.of.0"), mountPointDisplayPath);
                throw new PayloadInterruptedException(message, e);
            }
            catch (IOException e) {
                // Only the root cause's message goes into the user text; the full exception is
                // kept as the cause.
                final String message = strRes.format("error.during.backup.of.0.reason.1",
                        mountPointDisplayPath, Throwables.getRootCause(e).getMessage());
                throw new PayloadProduceException(message, e);
            }
        }
    }

    /**
     * Reads until readEntry returns null; the reader is closed on every exit, including when the
     * visitor or the cancellation check throws.
     */
    private void processEntries(IndexEntryVisitor payloadProducer) throws IOException {
        try (IndexSequentialReader hashIndexReader = mountOutput.getIndexReader()) {
            IndexEntry entry;
            while((entry = hashIndexReader.readEntry()) != null) {

                entry.accept(payloadProducer);
                // Cancellation is checked after each entry is handled, so the current entry always
                // finishes before the run stops.
                checkCancellation();
            }
        }
    }

    /**
     * Turns the checked BackupCancelledException into PayloadInterruptedException, which is
     * unchecked and passes out of execute past its IOException handlers.
     */
    private void checkCancellation() {
        try {
            checkCancellationToken();
        } catch(BackupCancelledException ex) {
            throw new PayloadInterruptedException(ex);
        }
    }

    private void checkCancellationToken() throws BackupCancelledException {
        if (cancellationToken.isCancelled()) {
            throw new BackupCancelledException(strRes, cancellationToken);
        }
    }
}
