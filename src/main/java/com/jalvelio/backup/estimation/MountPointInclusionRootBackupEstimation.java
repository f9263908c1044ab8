/*
 * Estimates a backup of one mount point without copying any data. It merges the previous backup's
 * index entries with a fresh filtered scan of the mount point into a stream of change events. Each
 * event goes to an estimation visitor, which writes a pre-index, writes previous-index id lookups
 * and feeds statistics into the shared accumulator. execute opens every resource in nested
 * try-with-resources blocks, connects the input and output paths, and then runs process. Only
 * after the whole event stream is consumed does it write the end-of-entries marker and the footer.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.BackupOfflineChangeEventFactory;
import com.jalvelio.backup.BackupOfflineChangeEventInterceptor;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.ChangeEventEstimationIndexVisitor;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.indexio.IndexFooter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupWriter;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One unit of estimation work for a single mount point; getAccumulator hands callers the same
 * accumulator whose mount id and hard-link registry are used while the estimation runs.
 */
public class MountPointInclusionRootBackupEstimation implements MountPointCalculation<BackupProgress, BackupResult> {
	private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRootBackupEstimation.class);
	private final TreePath mountPoint;
	private final SecurityServiceProvider securityServiceProvider;
	private final PreviousBackupMount previousBackupMount;
	private final IndexCustomizer indexCustomizer;
	private final SelectionSpec selectionSpec;
	/**
	 * Downstream visitor handed to the estimation index visitor, so every visited event also
	 * reaches it.
	 */
	private final ChangeEventVisitor accumulatorChangeEventVisitor;
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	private final MountPointScanner mountPointScanner;
	private final BackupAccumulator accumulator;
	private final MountPointBackupOutputControl mountOutput;
	private final BackupExtraMode backupExtraMode;
	private final MountInput mountInput;

	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory;
	private final PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory;
	/**
	 * Used only when opening the pre-index writer, passed through to the output control.
	 */
	private final MessageDigest messageDigest;
	private final HardLinkSupport hardlinkSupport;
	private final BackupEntryScanSettings backupEntryScanSettings;
	private final DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck;

	public MountPointInclusionRootBackupEstimation(TreePath mountPoint,
												   SecurityServiceProvider securityServiceProvider,
												   PreviousBackupMount previousBackupMount,
												   IndexCustomizer indexCustomizer,
												   SelectionSpec selectionSpec,
												   DisabledUnchangedOptimizationCheck disableUnchangedOptimizationCheck,
												   CancellationToken cancellationToken,
												   StringResource strRes, MountPointScanner mountPointScanner,
												   BackupAccumulator backupAccumulator,
												   MountPointBackupOutputControl mountOutput, BackupExtraMode backupExtraMode,
												   MountInput mountInput,
												   NetworkConnectionManagerFactory networkConnectionManagerFactory,
												   PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory,
												   PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory,
												   MessageDigest messageDigest,
												   ChangeEventVisitor accumulatorChangeEventVisitor,
												   HardLinkSupport hardlinkSupport,
												   BackupEntryScanSettings backupEntryScanSettings) {
		this.mountPoint = mountPoint;
		this.securityServiceProvider = securityServiceProvider;
		this.previousBackupMount = previousBackupMount;
		this.indexCustomizer = indexCustomizer;
		this.accumulator = backupAccumulator;
		this.selectionSpec = selectionSpec;
		this.disabledUnchangedOptimizationCheck = disableUnchangedOptimizationCheck;
		this.cancellationToken = cancellationToken;
		this.strRes = strRes;
		this.mountPointScanner = mountPointScanner;
		this.mountOutput = mountOutput;
		this.backupExtraMode = backupExtraMode;
		this.mountInput = mountInput;

		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		this.payloadChannelMissingEntryClassifierFactory = payloadChannelMissingEntryClassifierFactory;
		this.listIndexIdWriterFactory = listIndexIdWriterFactory;
		this.messageDigest = messageDigest;
		this.accumulatorChangeEventVisitor = accumulatorChangeEventVisitor;
		this.hardlinkSupport = hardlinkSupport;
		this.backupEntryScanSettings = backupEntryScanSettings;
	}

	@Override
	public String getName() {
		// For a mount point whose display name is "Data" this yields "Data backup estimation".
		return String.format("%s backup estimation", mountPoint.getDisplayName());
	}

	@Override
	public StatisticsAccumulator<BackupProgress, BackupResult> getAccumulator() {
		return accumulator;
	}

	@Override
	public void execute() {
		// Returning here happens before any resource is opened, so a cancelled run writes no index
		// at all.
		if (cancellationToken.isCancelled()) {
			return;
		}
		final String displayPath = mountPoint.getDisplayPath(File.separator);
		LOGGER.info(strRes.format("ui.backup.gathering.files", displayPath));
		// Resources close in reverse order: the network connection manager first, then the
		// security service, then the thread scope. The inner block's writers and reader are
		// therefore closed while the network connection is still open.
		try (NamedThreadScope scope = new NamedThreadScope("Backup Mount Point " + displayPath);
			 SecurityService securityService = securityServiceProvider.create();
			 NetworkConnectionManager networkConnectionManagerService = networkConnectionManagerFactory.create()) {
			// Both paths are connected through the same manager before the inner block opens the
			// index writer on the output.
			mountInput.connectPath(networkConnectionManagerService);
			mountOutput.connectPath(networkConnectionManagerService);
			try (IndexOutput indexWriter = openIndexWriter(displayPath);
				 BackupMountReader mountReader = openMountReader(securityService, displayPath);
				 PreviousIndexIdLookupWriter listIndexIdWriter = listIndexIdWriterFactory.create(accumulator.getMountId())) {
				// Previous entries come from the earlier backup's mount reader and form one side
				// of the merge; the scan entries below form the other.
				PreviousIndexReader previousIndexReader = new PreviousIndexReader(mountReader, indexCustomizer);
				IndexEntryIterator indexEntries = previousIndexReader.getIndexEntries();
				// Scan entries are limited to the selection model of the spec and use the given
				// scan settings.
				BackupEntryScanner scanner = new BackupEntryScanner(selectionSpec.getSelectionModel(), mountPoint, cancellationToken, strRes, backupEntryScanSettings);
				Iterator<ScanEntry> scanEntries = scanner.getScanEntries(mountPointScanner);
				PayloadMissingEntryClassifier missingEntryClassifier = payloadChannelMissingEntryClassifierFactory.create();
				// The accumulator's hard-link registry is shared with the visitor, so hard-link
				// bookkeeping ends up in the same statistics that getAccumulator exposes.
				ChangeEventEstimationIndexVisitor statisticsEventVisitor = new ChangeEventEstimationIndexVisitor(strRes, indexWriter, listIndexIdWriter, accumulatorChangeEventVisitor, mountInput, accumulator.getHardLinkRegistry(), hardlinkSupport);
				// Deletion decisions come from the previous backup mount's checker, passed on to
				// the change event producer.
				process(indexEntries, scanEntries, missingEntryClassifier, statisticsEventVisitor, previousBackupMount.getDeletionItemChecker());
				// Reached only if process completes; if it throws, neither the end marker nor the
				// footer is written, though every resource is still closed.
				indexWriter.writeEndOfEntries();
				// The footer carries an empty extra map.
				indexWriter.writeFooter(new IndexFooter(ExtraMap.empty()));
			} catch (IOException | StoragePlatformException e) {
				// Only IOException and StoragePlatformException are wrapped here. The message uses
				// the root cause's text, so for an IOException wrapping a cause with message "disk
				// full", the formatted error receives "disk full". Other runtime exceptions pass
				// through unchanged.
				throw new RuntimeException(strRes.format("error.during.backup.of.0.reason.1", displayPath, Throwables.getRootCause(e).getMessage()), e);
			}
		}
	}

	/**
	 * Opens the reader for the previous backup of this mount with the security service from
	 * execute; the display path is used only for logging.
	 */
	private BackupMountReader openMountReader(SecurityService securityService, String mountPointDisplayPath) throws IOException {
		LOGGER.debug("Opening mount point input reader for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
		return previousBackupMount.openMountReader(securityService);
	}

	/**
	 * Wraps the visitor in an offline interceptor only when the offline inclusion model defines
	 * inclusion roots; otherwise the visitor is returned as is and no offline events are produced.
	 */
	private ChangeEventVisitor createOfflineMapper(ChangeEventVisitor visitor) {
		BackupOfflineChangeEventFactory offlineChangeEventFactory = new BackupOfflineChangeEventFactory(strRes);
		InclusionModel offlineModel = selectionSpec.getOfflineInclusionModel();
		if (offlineModel.hasInclusionRoots()) {
			return new BackupOfflineChangeEventInterceptor(offlineModel, offlineChangeEventFactory,  visitor);
		}
		return visitor;
	}

	/**
	 * Drives the merge: the producer yields change events from the previous index entries and the
	 * scan entries, and each event is dispatched to the possibly wrapped visitor.
	 */
	private void process(IndexEntryIterator indexEntries,
								Iterator<ScanEntry> scanEntries,
								PayloadMissingEntryClassifier missingEntryClassifier,
						 		ChangeEventEstimationIndexVisitor eventVisitor,
						 		DeletionItemChecker deletionItemChecker) {
		// The scanner's rescan method is passed as a callback, together with the
		// unchanged-optimization check, the extra mode, the missing-entry classifier and the
		// deletion checker.
		ChangeEventProducer changeEvents = new ChangeEventProducer(indexEntries, scanEntries, mountPointScanner::rescan, disabledUnchangedOptimizationCheck, backupExtraMode, missingEntryClassifier, deletionItemChecker);
		ChangeEventVisitor visitor = createOfflineMapper(eventVisitor);
		for (ChangeEvent event: changeEvents) {
			// Cancellation is checked before each event, so a long merge observes it between
			// events rather than only at the start of execute.
			cancellationToken.check();
			event.accept(visitor);
		}
	}

	/**
	 * Opens the output's pre-index writer at the path from createIndexPath, using the shared
	 * message digest.
	 */
	private IndexOutput openIndexWriter(String mountPointDisplayPath) throws IOException {
		LOGGER.debug("Opening mount point index writer for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
		return mountOutput.openPreIndexWriter(createIndexPath(), messageDigest);
	}

	/**
	 * When the mount point is a root node by the index conventions, the index is written under the
	 * mount point's empty path; any other mount point is used as its own index path.
	 */
	private TreePath createIndexPath() {
		TreePath indexPath;
		if (IndexConventions.isRootNode(mountPoint)) {
			indexPath = mountPoint.empty();
		} else {
			indexPath = mountPoint;
		}
		return indexPath;
	}

	/**
	 * Creates the network connection manager that execute opens and closes once per run.
	 */
	public interface NetworkConnectionManagerFactory {
		NetworkConnectionManager create();
	}
}
