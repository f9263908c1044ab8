/*
 * Restores one backup mount point in two passes over its encrypted index. The first pass feeds
 * every index entry to a RestorePlanner, which fills a RangeList of payload ranges and totals the
 * selected size. The second pass reopens the index, creates the output root from the header and
 * turns the entries into change events. A RestoreProducer drives meta and data visitors over those
 * events, and the data visitor reads payload through a provider built from the first pass's range
 * list and total. All statistics go into the shared RestoreAccumulator, and cancellation is
 * checked between entries and between events.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles a single mount point, and instances share one started-count counter so
 * that each run takes its own calculation index.
 */
class MountPointInclusionRootRestoreCalculation extends
    AbstractMountPointInclusionRootRestoreCalculation {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(MountPointInclusionRootRestoreCalculation.class);

    private final RestoreAccumulator accumulator;

    private final BackupMountIndexInput mountIndexInput;
    private final BackupMountPayloadInput mountPayloadInput;
    private final MountOutput mountOutput;

    private final BooleanIndexEntryVisitor filter;
    private final boolean overwrite;

    private final TreePath mountPoint;

    private final boolean restoreExtra;
    private final boolean restoreEmpty;
    private final boolean compareHash;

    private final SecureKey backupKey;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;

    /**
     * This counter is shared across calculations, and each execute call takes the next value as
     * its index; that index and the total count are handed to the payload reader provider.
     */
    private final AtomicInteger startedMountPointCount;
    private final int numberOfMountPointCalculations;

    private final StringResource strRes;

    /**
     * Taken from the scan selection model and passed only to the ChangeEventProducer in the second
     * pass.
     */
    private final SelectionModel disabledUnchangedOptimizationSet;
    private final RestoreNetworkConnectionService restoreNetworkConnectionService;
    private final BackupInfo backupInfo;

    MountPointInclusionRootRestoreCalculation(
        TreePath mountPoint,
        SecureKey backupKey,
        SecurityServiceProvider securityServiceProvider,
        ScanSelectionModel scanSelectionModel,
        RestoreAccumulator accumulator,
        BackupMountIndexInput mountIndexInput,
        BackupMountPayloadInput mountPayloadInput,
        MountOutput mountOutput,
        boolean overwrite,
        boolean restoreExtra,
        boolean restoreEmpty,
        boolean compareHash,
        CancellationToken cancellationToken,
        AtomicInteger startedMountPointCount,
        int numberOfMountPointCalculations,
        StringResource strRes,
        RestoreNetworkConnectionService restoreNetworkConnectionService,
        BackupInfo backupInfo) {

        // Only strRes is checked here; both the visitors and the access-denied message use it, so
        // a null would otherwise fail only partway through a restore.
        Preconditions.checkNotNull(strRes, "strRes");

        this.mountPoint = mountPoint;

        this.backupKey = backupKey;
        this.securityServiceProvider = securityServiceProvider;

        this.cancellationToken = cancellationToken;

        this.startedMountPointCount = startedMountPointCount;
        this.numberOfMountPointCalculations = numberOfMountPointCalculations;

        this.strRes = strRes;

        // One filter is used by both the planner and the RestoreProducer, so both passes select
        // the same entries and the planned ranges match what is later read.
        this.filter = new SelectionModelIndexEntryFilter(scanSelectionModel.getSelectionModel());
        this.accumulator = accumulator;

        this.mountIndexInput = mountIndexInput;
        this.mountPayloadInput = mountPayloadInput;
        this.mountOutput = mountOutput;

        this.overwrite = overwrite;

        this.restoreExtra = restoreExtra;
        this.restoreEmpty = restoreEmpty;
        this.compareHash = compareHash;

        this.disabledUnchangedOptimizationSet = scanSelectionModel.getDisabledUnchangedOptimizationSet();
        this.restoreNetworkConnectionService = restoreNetworkConnectionService;
        this.backupInfo = backupInfo;
    }

    @Override
    public RestoreAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public void execute() {

        // The index is taken before the cancellation check, so a cancelled run still uses up its
        // slot; with three calculations the values 0, 1 and 2 are each handed out once.
        int mountPointCalculationIndex = startedMountPointCount.getAndIncrement();

        // This return happens before the try block, so a run that is already cancelled never
        // connects, and so it never reaches the close in the finally block.
        if (cancellationToken.isCancelled()) {
            return;
        }

        // The path is joined with the platform separator and used for the thread name, the debug
        // log and the payload provider.
        String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));

        try {
            // While this calculation runs, the worker thread's name includes the mount path.
            try (NamedThreadScope ignored = new NamedThreadScope("Restore Mount Point " + mountPointFullPath)) {

                // The connection is opened before any index or payload access, and the outer
                // finally closes the same output path even if a later step throws.
                restoreNetworkConnectionService.connect(mountOutput.getOutputPath(mountPoint), backupInfo, true);
                // One decryption service serves both index passes and the payload provider, and it
                // is closed only after the second pass ends.
                try (DecryptionService decryption = securityServiceProvider.create()) {

                    // first create a range list for the mount point payload
                    RangeList rangeList = new RangeList();

                    // sequential iteration: restore plan for the calculated file content sizes
                    RestorePlanner planner = new RestorePlanner(filter, accumulator, rangeList);

                    // The index channel and its chunk index are opened fresh for each pass because
                    // the reader only moves forward and the first pass uses it up.
                    try (SeekableByteChannel indexChannel = mountIndexInput.openIndexChannel();
                         DataPackInputChannel dataPackInputChannel = new DataPackInputChannel(
                        IndexHeader.MAGIC,
                        indexChannel,
                        backupKey,
                        decryption,
                        new ChunkIndex(mountIndexInput.openIndexChunksChannel())
                    )) {

                        try (IndexSequentialReader indexReader = new IndexSequentialReader(new SequentialIndexDataInput(dataPackInputChannel))) {
                            IndexEntry indexEntry;
                            // If cancellation stops this loop, the planner holds only partial
                            // ranges, but the second pass still opens, creates the root and then
                            // stops at its first event.
                            while ((indexEntry = indexReader.readEntry()) != null && !cancellationToken.isCancelled()) {
                                indexEntry.accept(planner);
                            }
                        }
                    }

                    LOGGER.debug("Total payload {} bytes selected for restore from mount {}", planner.getTotalSize(), mountPointFullPath, mountPayloadInput);

                    // in the second run data and meta data is restored
                    try (SeekableByteChannel indexChannel = mountIndexInput.openIndexChannel();
                         DataPackInputChannel dataPackInputChannel = new DataPackInputChannel(
                        IndexHeader.MAGIC,
                        indexChannel,
                        backupKey,
                        decryption,
                        new ChunkIndex(mountIndexInput.openIndexChunksChannel())
                    )) {

                        try (IndexSequentialReader indexReader = new IndexSequentialReader(new SequentialIndexDataInput(dataPackInputChannel))) {

                            // The header has to be read before any entries; its index path names
                            // the root that is created next.
                            IndexHeader indexHeader = indexReader.header();

                            mountOutput.createRoot(indexHeader.getIndexPath());

                            IndexEntryIterator indexIterator = new IndexEntryIteratorImpl(indexReader);

                            // change events using the sequential iterator
                            ChangeEventProducer changeEvents = new ChangeEventProducer(indexIterator, Collections.emptyList(), item -> item, new RangeList(), disabledUnchangedOptimizationSet, BackupExtraMode.AUTO, new RangeList());

                            // The provider depends on the planner's total and range list, so the
                            // first pass must be finished before this call.
                            try (PayloadReaderProvider pr = mountPayloadInput.openPayloadReaderProvider(
                                mountPointFullPath,
                                mountPointCalculationIndex,
                                numberOfMountPointCalculations,
                                decryption,
                                backupKey,
                                planner.getTotalSize(),
                                rangeList)) {

                                RestoreMetaVisitor mr = new RestoreMetaVisitor(mountOutput, accumulator, strRes, restoreExtra);
                                // The data visitor takes its file content from the payload
                                // provider and also receives the hash-compare, extra, empty and
                                // overwrite options.
                                RestoreDataVisitor dr = new RestoreDataVisitor(
                                    pr,
                                    mountOutput,
                                    accumulator,
                                    cancellationToken,
                                    strRes,
                                    compareHash,
                                    restoreExtra,
                                    restoreEmpty,
                                    overwrite
                                );

                                // The producer passes each change event to the data and meta
                                // visitors, applying the same selection filter and overwrite rules
                                // as the planning pass.
                                RestoreProducer restoreProducer = new RestoreProducer(dr, mr, filter, accumulator, mountOutput, strRes, overwrite, restoreExtra);

                                // Cancellation is checked both before and after each event, so
                                // nothing new starts once a cancel arrives during an event.
                                for (ChangeEvent changeEvent : changeEvents) {
                                    if (cancellationToken.isCancelled()) {
                                        break;
                                    }
                                    changeEvent.accept(restoreProducer);
                                    if (cancellationToken.isCancelled()) {
                                        break;
                                    }
                                }

                                // The footer is read after the loop, including when the loop ended
                                // early because of cancellation.
                                indexReader.footer();
                            }
                        }
                    }
                } catch (InterruptedIOException e) {
                    // This catch must come before the IOException catch because
                    // InterruptedIOException is a subclass; an interrupt becomes a
                    // PayloadInterruptedException rather than a restore failure.
                    throw new PayloadInterruptedException(e);
                } catch (AccessDeniedException e) {
                    // An access denial is reported as a localized message naming the mount path,
                    // and the original exception is not attached.
                    throw new PayloadRestoreException(MessageFormat.format(strRes.getString("access.denied.0"), mountPoint.getFullPath(File.separator)));
                } catch (IOException e) {
                    throw new PayloadRestoreException(e);
                }
            }
        } finally {
            // The connection for the output path is closed whether the restore succeeds or throws.
            restoreNetworkConnectionService.close(mountOutput.getOutputPath(mountPoint));
        }
    }
}
