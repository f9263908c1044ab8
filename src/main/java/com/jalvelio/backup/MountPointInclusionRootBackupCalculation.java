/*
 * Backs up one mount point by comparing the previous backup's index with a fresh filesystem scan,
 * then writing a new index, payload and cache for that mount. execute opens its resources in
 * nested order: the network connection, the mount output, a decryption service, the previous mount
 * reader, then the index, payload and cache writers. A change event producer pairs old index
 * entries with scan entries, and every change event is passed to a combined statistics and payload
 * visitor. The payload writer and the item processor share one stopItemId counter. Each writer
 * gets its end-of-entries marker before it closes. An empty index deletes the mount's output;
 * otherwise the index is uploaded and its size recorded.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.patching.HardLinkRegistry;
import com.jalvelio.backup.patching.ItemProcessor;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.payload.PayloadProducer;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.ChangeEventStatisticsVisitor;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.ProgressOnlyCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.DecoratorAdapterIndexOutput;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.indexio.IndexFooter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.network.NetworkConnectionService;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.size.SelectionModelScanEntryFilter;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One backup calculation for a single mount point; its statistics and sizes are collected in the
 * accumulator that getAccumulator returns.
 */
class MountPointInclusionRootBackupCalculation implements
        MountPointCalculation<BackupProgress, BackupResult> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(MountPointInclusionRootBackupCalculation.class);

    private final TreePath mountPoint;
    private final BackupExtraMode backupExtraMode;
    private final BackupMountPointScanner scanner;
    private final BackupAccumulator accumulator;
    private final ChangeEventStatisticsVisitor changeEventStatisticsVisitor;
    private final MountInput mountInput;
    private final MountPointBackupOutput mountOutput;
    private final PreviousBackupMount previousBackupMount;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    /**
     * Counter bumped once per execute call; the value before the increment is this calculation's
     * index, which goes to the payload writer together with numberOfMountPointCalculations.
     */
    private final AtomicInteger startedMountPointCount;
    private final int numberOfMountPointCalculations;
    private final StringResource strRes;
    private final IndexCustomizer indexCustomizer;
    private final ScanSelectionModel scanSelectionModel;
    /**
     * Used only when the offline inclusion model has inclusion roots; see createOfflineMapper.
     */
    private final BackupOfflineChangeEventFactory offlineChangeEventFactory;
    private final VssComponentCheck vssComponentCheck;
    private final NetworkCredentialsManager networkCredentialsManager;
    /**
     * When present, connected before the backup work and disconnected in a finally block, so it is
     * disconnected even when the backup fails.
     */
    private final Optional<LocalNetworkConfigurationService> localNetworkConfigurationService;

    MountPointInclusionRootBackupCalculation(SecurityServiceProvider securityServiceProvider,
            TreePath mountPoint,
            BackupExtraMode backupExtraMode,
            BackupMountPointScanner scanner,
            ScanSelectionModel scanSelectionModel,
            VssComponentCheck vssComponentCheck,
            BackupAccumulator accumulator,
            MountInput mountInput,
            MountPointBackupOutput mountOutput,
            PreviousBackupMount previousBackupMount,
            CancellationToken cancellationToken,
            AtomicInteger startedMountPointCount,
            int numberOfMountPointCalculations,
            StringResource strRes,
            IndexCustomizer indexCustomizer,
            BackupOfflineChangeEventFactory offlineChangeEventFactory,
            NetworkCredentialsManager networkCredentialsManager,
            Optional<LocalNetworkConfigurationService>
                    localNetworkConfigurationService) {
        // Only these two arguments are null-checked; accumulator is dereferenced just below, so a
        // null accumulator fails with a NullPointerException during construction.
        Preconditions.checkNotNull(strRes, "strRes");
        Preconditions.checkNotNull(indexCustomizer, "indexCustomizer");
        this.mountPoint = mountPoint;
        this.backupExtraMode = backupExtraMode;
        this.scanner = scanner;
        this.previousBackupMount = previousBackupMount;
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        this.startedMountPointCount = startedMountPointCount;
        this.numberOfMountPointCalculations = numberOfMountPointCalculations;
        this.strRes = strRes;
        this.accumulator = accumulator;
        // The statistics visitor is built once per calculation from the accumulator's selection
        // and item consumer, so every change event of this mount is counted against the same
        // accumulator.
        this.changeEventStatisticsVisitor = new ChangeEventStatisticsVisitor(
                accumulator.getSelection(), accumulator.getItemConsumer());
        this.mountInput = mountInput;
        this.mountOutput = mountOutput;
        this.indexCustomizer = indexCustomizer;
        this.scanSelectionModel = scanSelectionModel;
        this.offlineChangeEventFactory = offlineChangeEventFactory;
        this.vssComponentCheck = vssComponentCheck;
        this.localNetworkConfigurationService = localNetworkConfigurationService;
        this.networkCredentialsManager = networkCredentialsManager;
    }

    @Override
    public BackupAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public void execute() {

        // The index is taken before the cancellation check, so a calculation cancelled at this
        // point still uses up one index number.
        int mountPointCalculationIndex =
                startedMountPointCount.getAndIncrement();

        if (cancellationToken.isCancelled()) {
            return;
        }

        // Path segments are joined with the platform separator; a root mount point gives an empty
        // string, which is replaced by the separator alone, for example "/" on Unix.
        String mountPointFullPath =
                mountPoint.getFullPath(Joiner.on(File.separatorChar));
        if (mountPointFullPath.isEmpty()) {
            mountPointFullPath = File.separator;
        }
        if (mountPointFullPath.isEmpty()) {
            mountPointFullPath = File.separator;
        }

        // The thread name includes the mount point path while this scope is open.
        try (NamedThreadScope ignored =
                     new NamedThreadScope("Backup Mount Point " + mountPointFullPath)) {
            try (NetworkConnectionService networkConnectionService =
                         new NetworkConnectionService(networkCredentialsManager,
                                 mountPoint)) {
                LOGGER.info(strRes.getString("started.backup.of"),
                        mountPointFullPath, mountOutput.getMountId());
                boolean empty = false;

                // A connection IOException does not abort the backup; connectMountPoint turns it
                // into -1, and the local network service is told through connect(true) that this
                // happened.
                int errorCode = connectMountPoint(networkConnectionService);
                localNetworkConfigurationService
                        .ifPresent(service -> service.connect(errorCode == -1));
                try {

                    // The field is bound to a try-with-resources variable of the same name, so the
                    // mount output is closed when this block ends, after the index upload below.
                    try (MountPointBackupOutput mountOutput = this.mountOutput) {

                        // Both missing-entry range lists are read before any reader is opened and
                        // are passed on only to the change event producer.
                        RangeList missingEntries =
                                previousBackupMount.getMissingEntries();

                        RangeList missingEntriesInCopy =
                                previousBackupMount.getMissingEntriesInCopy();

                        LOGGER.debug("Opening mount point input reader for {} ({})",
                                mountPointFullPath, mountOutput.getMountId());

                        // The decryption service is opened outside the mount reader because the
                        // reader is created with it; try-with-resources closes the reader first.
                        try (DecryptionService indexDecryption =
                                     securityServiceProvider.create()) {

                            try (BackupMountReader mountReader =
                                         previousBackupMount.openMountReader(indexDecryption)) {

                                LOGGER.debug("Opening mount point index writer for {} ({})",
                                        mountPointFullPath, mountOutput.getMountId());
                                try (IndexOutput indexWriter =
                                             openIndexWriter(mountOutput, mountReader)) {

                                    // Starts at -1 and is handed to both the payload writer and
                                    // the item processor, so both work on the same value.
                                    AtomicInteger stopItemId = new AtomicInteger(-1);

                                    LOGGER.debug(
                                            "Opening mount point payload writer for {} ({})",
                                            mountPointFullPath, mountOutput.getMountId());

                                    try (MountPointPayloadWriter payloadWriter =
                                                 openPayloadWriter(
                                                         mountPointCalculationIndex,
                                                         mountPointFullPath,
                                                         mountOutput, mountReader,
                                                         stopItemId)) {

                                        LOGGER.debug(
                                                "Opening mount point cache writer for {} ({})",
                                                mountPointFullPath, mountOutput.getMountId());

                                        // Nested inside the payload writer, so the cache end
                                        // marker is written and the cache writer closed before the
                                        // payload end marker is written.
                                        try (CacheWriter cacheWriter =
                                                     mountOutput.openCacheWriter()) {

                                            IndexEntryIterator indexEntries =
                                                    createIndexIterator(mountReader);

                                            // The scan filter runs a cancellation check and a
                                            // payload writer heartbeat before each entry is
                                            // dispatched.
                                            Iterable<ScanEntry> scanEntries =
                                                    scanEntries(payloadWriter);

                                            Patcher patcher = createPatcher(indexWriter,
                                                    payloadWriter, cacheWriter, stopItemId);

                                            PayloadProducer payloadProducer =
                                                    createPayloadProducer(
                                                            payloadWriter, mountReader,
                                                            indexWriter, cacheWriter,
                                                            patcher);

                                            ChangeEventProducer changeEventProducer =
                                                    createChangeEventProducer(indexEntries,
                                                            scanEntries, missingEntries,
                                                            missingEntriesInCopy);

                                            LOGGER.debug(
                                                    "Starting change event processing for {} ({})",
                                                    mountPointFullPath, mountOutput.getMountId());
                                            // If cancellation stops event processing early,
                                            // control returns normally and the end-of-entries
                                            // markers below are still written.
                                            processEntries(changeEventProducer, payloadProducer,
                                                    payloadWriter);

                                            LOGGER.debug("Write cache end of entries for {} ({})",
                                                    mountPointFullPath, mountOutput.getMountId());
                                            cacheWriter.writeEndOfEntries();
                                        }


                                        LOGGER.debug("Write payload end of entries for {} ({})",
                                                mountPointFullPath, mountOutput.getMountId());
                                        payloadWriter.writeEndOfEntries();
                                    }


                                    LOGGER.debug("Write index end of entries for {} ({})",
                                            mountPointFullPath, mountOutput.getMountId());

                                    // End of entries is written before the footer; emptiness is
                                    // read only after both, once the index is complete.
                                    indexWriter.writeEndOfEntries();
                                    indexWriter.writeFooter(new IndexFooter(ExtraMap.empty()));
                                    empty = indexWriter.isEmpty();
                                }
                            }
                        } finally {
                            // empty becomes true only after the index writer finished normally; if
                            // an exception came earlier it stays false, so a failed backup never
                            // deletes the mount output.
                            if (empty) {
                                accumulator.setMountRemoved(true);
                                mountOutput.deleteEmptyOutput();
                            }
                        }

                        // The upload runs after the index writer is closed but before the mount
                        // output is closed by try-with-resources.
                        if (!empty) {
                            LOGGER.debug("Upload index for {} ({})",
                                    mountPointFullPath, mountOutput.getMountId());
                            mountOutput.uploadIndex();
                            accumulator.setIndexSize(mountOutput.getIndexSize());
                        }
                    }

                    LOGGER.info(strRes.getString("completed.backup.of"), mountPointFullPath);

                } catch (InterruptedIOException e) {
                    throw new PayloadInterruptedException(MessageFormat.format(
                            strRes.getString("cancelled.backup.of.0"), mountPointFullPath), e);

                } catch (IOException | StoragePlatformException | NoSuchAlgorithmException |
                        NoSuchPaddingException | RuntimeIndexReadException e) {
                    // Only the root cause's message goes into the user message, while the full
                    // exception is kept as the cause.
                    String format = String
                            .format(strRes.getString("error.during.backup.of.s.reason.s"),
                                    mountPointFullPath,
                                    Throwables.getRootCause(e).getMessage());
                    throw new PayloadProduceException(format, e);

                } finally {
                    // The argument is true when the mount root is not a network path; this block
                    // runs on success and on any exception from the inner try.
                    localNetworkConfigurationService
                            .ifPresent(service -> service
                                    .disconnect(!NetworkPath.isNetworkPath(mountPoint.getRoot())));
                }
            }
        }
    }

    /**
     * Any IOException gives -1, which execute reads as a failed connection; any other return value
     * is passed through unchanged.
     */
    private int connectMountPoint(NetworkConnectionService networkConnectionService) {
        try {
            return networkConnectionService.connect();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Entries from the previous index reader are passed through the optional rewrite function from
     * the index customizer.
     */
    private IndexEntryIterator createIndexIterator(BackupMountReader mountReader)
            throws IOException {
        Optional<Function<IndexEntry, IndexEntry>> rewriteFunction =
                createRewriteFunction(mountReader);
        return new IndexIterator(mountReader.getIndexReader(),
                rewriteFunction);
    }

    private Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(
            BackupMountReader mountReader) throws IOException {
        // A null index reader means there is no previous index to read a header from, so no
        // rewrite is applied.
        if (mountReader.getIndexReader() == null) {
            return Optional.empty();
        }
        return indexCustomizer.createRewriteFunction(mountReader.getIndexReader().header());
    }

    private IndexOutput openIndexWriter(MountPointBackupOutput mountOutput,
            BackupMountReader mountReader)
            throws IOException {
        TreePath indexPath = createIndexPath();
        // The header customizer gets the previous index header when a previous index reader
        // exists, and an empty Optional otherwise.
        IndexOutput indexOutput = mountOutput.openIndexWriter(indexPath,
                indexCustomizer.createIndexHeaderCustomizer(mountPoint,
                        mountReader.getIndexReader() == null ? Optional.empty() :
                                Optional.of(mountReader.getIndexReader().header())));
        // Every item written to the new index adds its size to the protected size.
        return new DecoratorAdapterIndexOutput(indexOutput) {
            @Override
            public void writeItem(IndexItemCommonEntry entry) throws IOException {
                // The size is added only after the write returns, so an entry whose write throws
                // is not counted.
                super.writeItem(entry);
                accumulator.getProcessed().addIndexItemSize(entry.getThumbprint().getSize());
            }
        };
    }

    private MountPointPayloadWriter openPayloadWriter(int mountPointCalculationIndex,
            String mountPointFullPath,
            MountPointBackupOutput mountOutput,
            BackupMountReader mountReader,
            AtomicInteger stopItemId)
            throws IOException, NoSuchAlgorithmException,
                    NoSuchPaddingException, StoragePlatformException {

        // The callback sets the payload progress to the size it receives instead of adding to it.
        ProgressOnlyCallback progressCallback =
                size -> accumulator.getProcessed().getPayloadProgress().setSize(size);

        // With no previous index reader the payload is written as FULL; otherwise it is written as
        // PARTIAL.
        return mountOutput.openPayloadWriter(mountPointFullPath, mountPointCalculationIndex,
                numberOfMountPointCalculations, mountReader.getIndexReader() == null ?
                        PayloadType.FULL : PayloadType.PARTIAL,
                stopItemId, ProgressCallback.progressOnly(progressCallback),
                cancellationToken);
    }

    /**
     * Builds the selection-model filter and wraps it so each scan entry is checked for
     * cancellation first; the scanner visits the mount point with this filter.
     */
    private Iterable<ScanEntry> scanEntries(MountPointPayloadWriter payloadWriter) {
        SelectionModelScanEntryFilter filter =
                new SelectionModelScanEntryFilter(scanSelectionModel.getSelectionModel());
        BooleanScanEntryVisitor decoratedFilter = new BeforeDispatchScanEntryBooleanVisitor(
                () -> checkCancellationAndServiceHeartbeats(payloadWriter), filter);
        return scanner.scan(mountPoint,  decoratedFilter);
    }

    private TreePath createIndexPath() {
        TreePath indexPath;
        //
        // Handle the case that the mount point is a drive or the root
        //
        if (IndexConventions.isRootNode(mountPoint)) {
            // For a root node the index path is the empty path; for example a drive root is stored
            // with no path segments.
            indexPath = mountPoint.empty();
        } else {
            indexPath = mountPoint;
        }
        return indexPath;
    }

    private PayloadProducer createPayloadProducer(MountPointPayloadWriter payloadWriter,
            BackupMountReader mountReader,
            IndexOutput indexWriter,
            CacheWriter cacheWriter,
            Patcher patcher) {
        return new PayloadProducer(indexWriter, payloadWriter, cacheWriter,
                mountReader.getCacheReader(), mountInput, patcher,
                accumulator.getProcessed(), strRes);
    }

    private Patcher createPatcher(IndexOutput indexWriter, MountPointPayloadWriter payloadWriter,
            CacheWriter cacheWriter, AtomicInteger stopItemId)
            throws NoSuchAlgorithmException {

        // New digest instances are made for each patcher, SHA-256 for data and MD5 for the cache;
        // if either algorithm is missing, NoSuchAlgorithmException reaches execute and becomes a
        // PayloadProduceException.
        MessageDigest dataDigest = MessageDigest.getInstance("SHA-256");
        MessageDigest cacheDigest = MessageDigest.getInstance("MD5");

        // A new hard link registry per mount point calculation, so hard links are tracked only
        // within this mount.
        HardLinkRegistry hardLinkRegistry = new HardLinkRegistry();

        ItemProcessor itemPatcher = new ItemProcessor(
                payloadWriter, vssComponentCheck, dataDigest, cacheDigest, stopItemId,
                cancellationToken, strRes);

        // The patcher writes to the same index and cache writers as the payload producer, and its
        // item processor writes to the same payload writer.
        return new Patcher(itemPatcher, indexWriter, cacheWriter, mountInput, strRes,
                cancellationToken, hardLinkRegistry);
    }

    private ChangeEventProducer createChangeEventProducer(IndexEntryIterator indexEntries,
            Iterable<ScanEntry> scanEntries, RangeList missingEntries, RangeList missingEntriesInCopy) {
        // scanner::rescan lets the producer ask the scanner for a rescan; the disabled
        // unchanged-optimization set and the extra mode come from this calculation's
        // configuration.
        return new ChangeEventProducer(indexEntries, scanEntries, scanner::rescan,
                missingEntries, scanSelectionModel.getDisabledUnchangedOptimizationSet(),
                backupExtraMode, missingEntriesInCopy);
    }

    /**
     * Adds the offline interceptor only when the offline inclusion model has inclusion roots;
     * otherwise change events go straight to the given visitor.
     */
    private ChangeEventVisitor createOfflineMapper(ChangeEventVisitor visitor) {
        InclusionModel offlineModel = scanSelectionModel.getOfflineInclusionModel();
        if (offlineModel.hasInclusionRoots()) {
            return new BackupOfflineChangeEventInterceptor(offlineModel,
                    offlineChangeEventFactory, visitor);
        } else {
            return visitor;
        }
    }

    private void processEntries(ChangeEventProducer changeEvents,
            PayloadProducer payloadProducer,
            MountPointPayloadWriter payloadWriter)
            throws IOException {

        // Statistics and payload production are combined into one visitor, which the offline
        // mapper may then wrap.
        ChangeEventVisitor visitor = createOfflineMapper(ChangeEventVisitor.all(
                changeEventStatisticsVisitor, payloadProducer));

        for (ChangeEvent changeEvent : changeEvents) {

            // Cancellation is checked before each event; break leaves the loop normally instead of
            // throwing, so the caller goes on to finish the outputs.
            if (cancellationToken.isCancelled()) {
                break;
            }

            changeEvent.accept(visitor);
            // A heartbeat is sent after each event, so the payload writer is serviced even when
            // long runs of events produce no payload.
            payloadWriter.serviceHeartbeat();
        }
    }

    /**
     * Neither exception is declared, so both are unchecked and can come out of the scan filter
     * callback; the cancellation check runs before the heartbeat.
     */
    private void checkCancellationAndServiceHeartbeats(MountPointPayloadWriter payloadWriter) {
        try {
            checkCancellationToken();
        } catch (BackupCancelledException ex) {
            throw new PayloadInterruptedException(ex);
        }
        serviceHeartbeat(payloadWriter);
    }

    /**
     * Cancellation becomes a checked BackupCancelledException built from the string resources and
     * the token.
     */
    private void checkCancellationToken() throws BackupCancelledException {
        if (cancellationToken.isCancelled()) {
            throw new BackupCancelledException(strRes, cancellationToken);
        }
    }

    /**
     * An InterruptedIOException from the heartbeat becomes a PayloadInterruptedException; any
     * other IOException becomes a PayloadProduceException.
     */
    private void serviceHeartbeat(MountPointPayloadWriter payloadWriter) {
        try {
            payloadWriter.serviceHeartbeat();
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
    }
}
