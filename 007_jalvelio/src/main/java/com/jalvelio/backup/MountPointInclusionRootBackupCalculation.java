/*
 * Backs up one mount point by replaying an already-built index of change entries and producing new
 * payload, cache and index output from it. execute opens a nested chain of resources around the
 * mount output and the previous backup's reader, then builds a Patcher and an index-entry visitor
 * over them. processEntries streams each entry into that visitor, servicing smoke signals and
 * checking cancellation between entries. End-of-entries markers are written in order: cache first,
 * then payload, then index with its footer. Afterwards an empty index marks the mount removed, and
 * every run that gets past the initial cancellation check records duration and telemetry in a
 * finally block.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.backup.patching.HardLinkRegistry;
import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.backup.patching.ItemProcessor;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.BackupPerformanceService;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.DecoratorAdapterIndexOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.indexio.IndexFooter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointInclusionRootBackupCalculation implements MountPointCalculation<BackupProgress, BackupResult> {
	private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRootBackupCalculation.class);

	private final TelemetrySession telemetry;

	private final UUID accountId;

	private final BackupAccumulator accumulator;

	private final MountInput mountInput;

	private final MountPointBackupOutputControl mountOutput;

	private final PreviousBackupMount previousBackupMount;

	private final SecurityServiceProvider securityServiceProvider;

	private final CancellationToken cancellationToken;

	private final StringResource strRes;

	private final IndexCustomizer indexCustomizer;

	private final VssComponentCheck vssComponentCheck;

	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory;
	private final IndexEntryVisitorFactory indexEntryVisitorFactory;
	private final MountPointPayloadWriterFactory mountPointPayloadWriterFactory;
	private final IndexManagerService indexManagerService;
	private final CacheReaderFactory cacheReaderFactory;
	private final PreviousIndexIdLookupReaderFactory listIndexIdReaderFactory;

	/**
	 * Resource key looked up through strRes and logged when the backup starts; the matching key
	 * below is logged only after the index has been handed off.
	 */
	private final String startingLogDescriptionKey;

	private final String completedLogDescriptionKey;

	private final MessageDigest messageDigest;

	private final MountPointDescriptor mountPointDescriptor;

	private final CbtSupplierService.ForVolume cbtSupplierService;

	/**
	 * Asked for the current VSS snapshot of this mount; an empty Optional leaves the
	 * change-tracking pair without a current snapshot id.
	 */
	private final BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier;

	private final ExtraDataKeyFilter extraDataKeyFilter;

	/**
	 * When true, an empty index causes the mount output to be deleted instead of being passed to
	 * indexManagerService.
	 */
	private final boolean deleteEmptyIndex;

	public MountPointInclusionRootBackupCalculation(
		TelemetrySession telemetry,
		UUID accountId,
		SecurityServiceProvider securityServiceProvider,
		VssComponentCheck vssComponentCheck,
		BackupAccumulator accumulator,
		MountInput mountInput,
		MountPointBackupOutputControl mountOutput,
		PreviousBackupMount previousBackupMount,
		CancellationToken cancellationToken,
		StringResource strRes,
		IndexCustomizer indexCustomizer,
		NetworkConnectionManagerFactory networkConnectionManagerFactory,
		SmokeSignalsAccumulatorFactory smokeSignalsAccumulatorFactory,
		IndexEntryVisitorFactory indexEntryVisitorFactory,
		MountPointPayloadWriterFactory mountPointPayloadWriterFactory,
		IndexManagerService indexManagerService,
		CacheReaderFactory cacheReaderFactory,
		PreviousIndexIdLookupReaderFactory listIndexIdReaderFactory,
		String startingLogDescriptionKey,
		String completedLogDescriptionKey,
		MessageDigest messageDigest,
		MountPointDescriptor mountPointDescriptor,
		CbtSupplierService.ForVolume cbtSupplierService,
		BackupStageManagerFactory.VssMountSnapshotSupplier currentBackupVssSnapshotIdSupplier,
		ExtraDataKeyFilter extraDataKeyFilter,
		boolean deleteEmptyIndex
	) {
		this.telemetry = telemetry;
		this.accountId = accountId;
		this.previousBackupMount = previousBackupMount;
		this.securityServiceProvider = securityServiceProvider;
		this.cancellationToken = cancellationToken;
		this.strRes = strRes;
		this.accumulator = accumulator;
		this.mountInput = mountInput;
		this.mountOutput = mountOutput;
		this.indexCustomizer = indexCustomizer;
		this.vssComponentCheck = vssComponentCheck;
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		this.smokeSignalsAccumulatorFactory = smokeSignalsAccumulatorFactory;

		this.indexEntryVisitorFactory = indexEntryVisitorFactory;

		this.mountPointPayloadWriterFactory = mountPointPayloadWriterFactory;
		this.indexManagerService = indexManagerService;
		this.cacheReaderFactory = cacheReaderFactory;

		this.listIndexIdReaderFactory = listIndexIdReaderFactory;

		this.startingLogDescriptionKey = startingLogDescriptionKey;
		this.completedLogDescriptionKey = completedLogDescriptionKey;

		this.messageDigest = messageDigest;
		this.mountPointDescriptor = mountPointDescriptor;

		this.cbtSupplierService = cbtSupplierService;
		this.currentBackupVssSnapshotIdSupplier = currentBackupVssSnapshotIdSupplier;
		this.extraDataKeyFilter = extraDataKeyFilter;
		this.deleteEmptyIndex = deleteEmptyIndex;
	}

	@Override
	public String getName() {
		return String.format("%s backup", mountPointDescriptor.getPath().getDisplayName());
	}

	@Override
	public BackupAccumulator getAccumulator() {
		return accumulator;
	}

	/**
	 * Runs the whole mount backup. Checked storage, crypto and index-read failures become
	 * PayloadProduceException, and I/O interruption becomes PayloadInterruptedException.
	 */
	@Override
	public void execute() {
		// A token already cancelled returns before any resource is opened, so no metrics,
		// telemetry or output are produced for this run.
		if (cancellationToken.isCancelled()) {
			return;
		}

		String mountPointDisplayPath = mountPointDescriptor.getPath().getDisplayPath(File.separator);

		Stopwatch stopwatch = Stopwatch.createStarted();

		// The thread name scope and the network connection manager wrap everything else, so both
		// stay open until the finally block below has run; input and output paths are connected
		// through the same manager.
		try (NamedThreadScope ignored = new NamedThreadScope("Backup Mount Point " + mountPointDisplayPath);
			NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactory.create())
		{
			LOGGER.info(strRes.getString(startingLogDescriptionKey));

			mountInput.connectPath(networkConnectionManager);
			mountOutput.connectPath(networkConnectionManager);

			try {
				boolean indexEmpty;

				// indexEmpty is captured inside this block because the index writer is closed by
				// the time handleIndexOutput runs.
				try (MountPointBackupOutputControl data = mountOutput) {
					UUID mountId = data.getMountId();
					LOGGER.debug("Opening mount point input reader for {} ({})", mountPointDisplayPath, mountId);
					try (DecryptionService decryptionService = this.securityServiceProvider.create()) {
						try (BackupMountReader previousBackupMountReader = previousBackupMount.openMountReader(decryptionService)) {
							LOGGER.debug("Opening mount point index writer for {} ({})", mountPointDisplayPath, mountId);
							try (IndexOutput indexWriter = openIndexWriter(data, previousBackupMountReader)) {
								// Starts at -1 and is shared by reference between the payload
								// writer and the item processor built in createPatcher, so each
								// sees the other's updates.
								AtomicInteger stopItemId = new AtomicInteger(-1);

								LOGGER.debug("Opening mount point payload writer for {} ({})", mountPointDisplayPath, mountId);
								SmokeSignalsAccumulator smokeSignalsAccumulator = smokeSignalsAccumulatorFactory.create(accumulator);
								try (MountPointPayloadWriter payloadWriter = mountPointPayloadWriterFactory.openPayloadWriter(
									mountPointDisplayPath,
									data,
									previousBackupMountReader,
									stopItemId,
									smokeSignalsAccumulator
								))
								{
									LOGGER.debug("Opening mount point cache writer for {} ({})", mountPointDisplayPath, mountId);
									try (CacheWriter cacheWriter = data.openCacheWriter()) {
										try (CacheReader cacheReader = cacheReaderFactory.create(previousBackupMountReader)) {
											try (PreviousIndexIdLookupReader listIndexIdReader = listIndexIdReaderFactory.create(accumulator.getMountId())) {
												try (BackupPerformance performanceService = new BackupPerformanceService(accumulator)) {
													Optional<VssSnapshot> optionalSnapshot = currentBackupVssSnapshotIdSupplier.get(mountPointDescriptor);
													// The snapshot id is passed as a supplier, so it is
													// mapped from the already-fetched Optional only when
													// CbtVssSnapshotPair asks for it.
													Optional<CbtVssSnapshotPair> cbtVssSnapshotPair = CbtVssSnapshotPair.create(
														previousBackupMountReader.getIndexReader(),
														() -> optionalSnapshot.map(VssSnapshot::getId)
													);

													// The change-tracking supplier factory comes from
													// cbtSupplierService and depends on the snapshot
													// pair built just above.
													Patcher patcher = createPatcher(
														payloadWriter,
														cacheWriter,
														stopItemId,
														performanceService,
														this.cbtSupplierService.create(cbtVssSnapshotPair)
													);

													IndexEntryVisitor indexEntryVisitor = indexEntryVisitorFactory.createIndexPayloadProducer(
														payloadWriter,
														previousBackupMountReader,
														indexWriter,
														cacheWriter,
														patcher,
														previousBackupMount.getMissingEntryFactory(),
														cacheReader,
														listIndexIdReader
													);

													LOGGER.debug("Starting change event processing for {} ({})", mountPointDisplayPath, mountId);
													processEntries(
														payloadWriter,
														indexEntryVisitor
													);

													LOGGER.debug("Write cache end of entries for {} ({})", mountPointDisplayPath, mountId);
													// Written while the cache reader, lookup reader and
													// performance service are still open, and before the
													// payload end marker.
													cacheWriter.writeEndOfEntries();
												}
											}
										}
									}

									LOGGER.debug("Write payload end of entries for {} ({})", mountPointDisplayPath, mountId);
									// Runs after the cache writer and the readers nested inside it
									// are closed, but before the payload writer itself closes.
									payloadWriter.writeEndOfEntries();
								}

								LOGGER.debug("Write index end of entries for {} ({})", mountPointDisplayPath, mountId);
								indexWriter.writeEndOfEntries();
								// The footer carries an empty extra map and must follow the
								// end-of-entries marker.
								indexWriter.writeFooter(new IndexFooter(ExtraMap.empty()));

								// Read after the footer and before the writer closes, so it
								// reflects the complete index.
								indexEmpty = indexWriter.isEmpty();
							}
						}
					}
				}

				handleIndexOutput(mountOutput, mountPointDisplayPath, indexEmpty);

				LOGGER.info(strRes.getString(completedLogDescriptionKey));
			} catch (InterruptedIOException ex) {
				throw new PayloadInterruptedException(
					MessageFormat.format(strRes.getString("cancelled.backup.of.0"), mountPointDisplayPath),
					ex
				);
			} catch (IOException | StoragePlatformException | RuntimeIndexReadException | NoSuchAlgorithmException | NoSuchPaddingException | KeyStoreException | KeyManagementException ex) {
				// The user message uses the root cause's message, so a deeply wrapped failure
				// reports its innermost reason.
				throw new PayloadProduceException(
					strRes.format("error.during.backup.of.0.reason.1", mountPointDisplayPath, Throwables.getRootCause(ex).getMessage()),
					ex);
			} finally {
				// Runs on success and on any exception. The duration is measured from the
				// stopwatch start just before the thread scope opened.
				accumulator.addMetric("total duration (ms)", stopwatch.elapsed(TimeUnit.MILLISECONDS));
				trackMetrics(telemetry);
			}
		}
	}

	/**
	 * An empty index always sets mountRemoved. Only the combination of empty and deleteEmptyIndex
	 * deletes the output. For example, an empty index with the flag false still goes to
	 * indexManagerService.handleIndex.
	 */
	private void handleIndexOutput(
		MountPointBackupOutputControl data,
		String mountPointDisplayPath,
		boolean indexEmpty
	) throws IOException, StoragePlatformException
	{
		if (indexEmpty) {
			accumulator.setMountRemoved(true);
		}

		if (indexEmpty && deleteEmptyIndex) {
			data.deleteEmptyOutput();
		} else {
			indexManagerService.handleIndex(mountPointDisplayPath);
		}
	}

	/**
	 * Each metric value is cast to Long before conversion to double, so a metric stored with any
	 * other type throws ClassCastException here. The session is closed afterwards, which ties one
	 * telemetry session to one execute call.
	 */
	private void trackMetrics(TelemetryOperations telemetry) {
		telemetry.trackEvent(
			getName(),
			Collections.emptyMap(),
			accumulator.toResult()
				.getMetrics()
				.entrySet()
				.stream()
				.collect(Collectors.toMap(
					Map.Entry::getKey,
					value -> ((Long)value.getValue()).doubleValue())
				)
		);
		telemetry.close();
	}

	/**
	 * Wraps checked exceptions as PayloadInterruptedException or PayloadProduceException so the
	 * call can sit inside the entry loop. Interruption keeps its own exception type.
	 */
	private void sendSignals(MountPointPayloadWriter payloadWriter) {
		try {
			payloadWriter.serviceSmokeSignals();
		} catch (InterruptedIOException ex) {
			throw new PayloadInterruptedException(ex);
		} catch (IOException ex) {
			throw new PayloadProduceException(ex);
		}
	}

	/**
	 * The header customizer receives the previous index header only when the previous backup has
	 * an index reader; otherwise it gets Optional.empty().
	 */
	private IndexOutput openIndexWriter(MountPointBackupOutputControl data, BackupMountReader mountReader) throws IOException {
		TreePath indexPath = createIndexPath();

		IndexOutput indexOutput = data.openIndexWriter(indexPath,
			indexCustomizer.createIndexHeaderCustomizer(
				mountPointDescriptor.getPath(),
				mountReader.getIndexReader() == null
					?
					Optional.empty()
					:
					Optional.of(mountReader.getIndexReader().header())
			), messageDigest
		);

		// The decorator adds each item's thumbprint size to the processed statistics only after
		// super.writeItem returns, so an item whose write throws is not counted.
		return new DecoratorAdapterIndexOutput(indexOutput) {
			@Override
			public void writeItem(IndexItemCommonEntry entry) throws IOException {
				super.writeItem(entry);

				accumulator.getProcessed().addIndexItemSize(entry.getThumbprint().getSize());
			}
		};
	}

	/**
	 * A mount whose path is a root node is indexed under the empty path derived from it; any other
	 * mount uses its own path.
	 */
	private TreePath createIndexPath() {
		TreePath indexPath;

		if (IndexConventions.isRootNode(mountPointDescriptor.getPath())) {
			indexPath = mountPointDescriptor.getPath().empty();
		} else {
			indexPath = mountPointDescriptor.getPath();
		}
		return indexPath;
	}

	/**
	 * Builds fresh digests and a fresh hard-link registry on each call, so hard links are tracked
	 * only within this mount's run. getInstance throws NoSuchAlgorithmException if the runtime
	 * lacks SHA-256 or MD5.
	 */
	private Patcher createPatcher(
		MountPointPayloadWriter payloadWriter,
		CacheWriter cacheWriter,
		AtomicInteger stopItemId,
		BackupPerformance performanceService,
		ItemChunkChangedSet.Supplier.Factory itemChangedSetSupplierFactory
	)
		throws NoSuchAlgorithmException, IOException
	{
		MessageDigest dataDigest = MessageDigest.getInstance("SHA-256");
		MessageDigest cacheDigest = MessageDigest.getInstance("MD5");

		HardLinkRegistry hardLinkRegistry = new HardLinkRegistry();

		// SHA-256 is handed in as the data digest and MD5 as the cache digest. The cancellation
		// token and stopItemId are shared with the rest of execute.
		ItemProcessor itemPatcher = ItemProcessor.withChangeTracking(
			accountId,
			payloadWriter,
			vssComponentCheck,
			dataDigest,
			cacheDigest,
			stopItemId,
			performanceService,
			cancellationToken,
			strRes,
			itemChangedSetSupplierFactory
		);

		// The Patcher drives itemPatcher and reads from mountInput while writing to the same cache
		// writer that execute later closes.
		return new Patcher(
			itemPatcher,
			cacheWriter,
			mountInput,
			strRes,
			cancellationToken,
			hardLinkRegistry,
			extraDataKeyFilter
		);
	}

	/**
	 * Reads entries from mountOutput's index reader until readEntry returns null. Smoke signals
	 * are serviced before each entry and once more after the loop, so an empty index still
	 * services them once.
	 */
	private void processEntries(MountPointPayloadWriter payloadWriter, IndexEntryVisitor payloadProducer) throws IOException {
		try (IndexSequentialReader preIndexReader = mountOutput.getIndexReader()) {
			IndexEntry indexItemEntry;
			while ((indexItemEntry = preIndexReader.readEntry()) != null) {
				sendSignals(payloadWriter);

				if (indexItemEntry instanceof IndexItemCommonEntry) {
					IndexItemCommonEntry item = (IndexItemCommonEntry) indexItemEntry;
					LOGGER.debug("processing item '{}' in state '{}'", item.getPath(), item.getState());
				}

				// Dispatches the entry to the visitor from execute, which writes index, payload
				// and cache output through the Patcher.
				indexItemEntry.accept(payloadProducer);

				// Cancellation is checked only after an entry is fully processed, so an entry in
				// progress always finishes before the loop stops.
				checkCancellation();
			}
		}

		sendSignals(payloadWriter);
	}

	/**
	 * Turns the checked BackupCancelledException into PayloadInterruptedException so it can be
	 * thrown from inside the entry loop.
	 */
	private void checkCancellation() {
		try {
			checkCancellationToken();
		} catch (BackupCancelledException ex) {
			throw new PayloadInterruptedException(ex);
		}
	}

	private void checkCancellationToken() throws BackupCancelledException {
		if (cancellationToken.isCancelled()) {
			throw new BackupCancelledException(strRes, cancellationToken);
		}
	}

	/**
	 * Called once per execute call; the returned manager is closed by the outer try-with-resources
	 * when execute finishes.
	 */
	public interface NetworkConnectionManagerFactory {
		NetworkConnectionManager create();
	}
}
