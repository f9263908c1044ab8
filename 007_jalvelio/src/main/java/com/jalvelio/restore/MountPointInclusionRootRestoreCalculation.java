/*
 * Restores one mount point by reading its encrypted backup index in sequence and replaying each
 * entry onto a restore output. execute connects the index input, payload input and output through
 * one network connection manager, then opens the decryption service, the index channel and the
 * sequential reader. It creates the output root from the index header, turns the index entries
 * into change events and sends each to a restore producer. That producer is built around an item
 * data lookup, which fetches payload using the accumulator's selection size, range list and
 * execution statistics. Cancellation is honoured before starting and around every change, and I/O
 * failures are rethrown as restore or interruption exceptions.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.ScanEntryUpdater;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.AccessDeniedException;
import java.text.MessageFormat;
import java.util.Collections;

public class MountPointInclusionRootRestoreCalculation
	extends AbstractMountPointInclusionRootRestoreCalculation {
	private final RestoreAccumulator accumulator;
	private final BackupMountIndexInput mountIndexInput;
	private final BackupMountPayloadInput mountPayloadInput;
	private final RestoreMountOutput mountOutput;
	private final MountPointDescriptor mountPointDescriptor;
	private final SecureKey backupKey;
	private final SecurityServiceProvider securityServiceProvider;
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	private final DisabledUnchangedOptimizationCheck
		disabledUnchangedOptimizationCheck;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final RestoreProducerFactory restoreProducerFactory;

	/**
	 * Constructs a new wrapper for the restore logic for a given mount point.
	 *
	 * @param mountPointDescriptor  the mount point to restore
	 * @param backupKey             the key to decrypt the files in the backup with.
	 * @param cancellationToken     a token by which the caller can cancel the
	 *                              restore
	 * @param strRes                a resource for localizing error messages
	 */
	public MountPointInclusionRootRestoreCalculation(
		MountPointDescriptor mountPointDescriptor,
		SecureKey backupKey,
		SecurityServiceProvider securityServiceProvider,
		DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
		RestoreAccumulator accumulator,
		BackupMountIndexInput mountIndexInput,
		BackupMountPayloadInput mountPayloadInput,
		RestoreMountOutput mountOutput,
		CancellationToken cancellationToken,
		StringResource strRes,
		NetworkConnectionManagerFactory networkConnectionManagerFactory,
		RestoreProducerFactory restoreProducerFactory) {
		this.mountPointDescriptor = mountPointDescriptor;
		this.backupKey = backupKey;
		this.securityServiceProvider = securityServiceProvider;
		this.cancellationToken = cancellationToken;
		// strRes is the only argument checked here, because every error path in execute needs it
		// to format messages.
		this.strRes = Preconditions.checkNotNull(strRes, "strRes");
		this.accumulator = accumulator;
		this.mountIndexInput = mountIndexInput;
		this.mountPayloadInput = mountPayloadInput;
		this.mountOutput = mountOutput;
		this.disabledUnchangedOptimizationCheck =
			disabledUnchangedOptimizationCheck;
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		this.restoreProducerFactory = restoreProducerFactory;
	}

	@Override
	public String getName() {
		return String.format(
			"%s restore",
			mountPointDescriptor.getPath().getDisplayName());
	}

	@Override
	public RestoreAccumulator getAccumulator() {
		return accumulator;
	}

	@Override
	public void execute() {
		// An already-cancelled restore opens no connections or channels.
		if (cancellationToken.isCancelled()) {
			return;
		}
		String mountPointFullPath = mountPointDescriptor
			.getPath()
			.getFullPath(Joiner.on(File.separatorChar));
		// The thread scope and network connection manager are closed only after all inner
		// resources and error handling have finished.
		try (var ignored = new NamedThreadScope(
			"Restore Mount Point " +
				mountPointFullPath);
			NetworkConnectionManager networkConnectionManager =
				networkConnectionManagerFactory.create(true)) {
			try {
				// reconnect to the share
				mountIndexInput.connectPath(networkConnectionManager);
				mountPayloadInput.connectPath(networkConnectionManager);
				mountOutput.connectPath(networkConnectionManager);
				// These close in reverse: reader, then channel, then index channel, then the
				// decryption service shared with the item data lookup.
				try (DecryptionService decryption = securityServiceProvider.create();
					 var indexChannel = mountIndexInput.openIndexChannel();
					 DataPackInputChannel dataPackInputChannel =
						 new DataPackInputChannel(4698746762377697802L,
							 indexChannel, backupKey,
							 decryption,
							 new ChunkIndex(
								 mountIndexInput.openIndexChunksChannel()));
					 IndexSequentialReader indexReader =
						 new IndexSequentialReader(new SequentialIndexDataInput(
							 ExtraDataKeyFilter.DEFAULT,
							 dataPackInputChannel,
							 strRes))) {
					// Reading the header first positions the reader on the entries, and its index
					// path decides the root the output creates.
					IndexHeader indexHeader = indexReader.header();
					mountOutput.createRoot(indexHeader.getIndexPath());
					var indexEntries =
						new IndexEntryIteratorImpl(indexReader);
					// The index entries are paired with an empty second iterator, with an identity
					// updater and with checkers that treat every payload as present and nothing as
					// deleted.
					var changes = new ChangeEventProducer(
						indexEntries, Collections.emptyIterator(),
						ScanEntryUpdater.IDENTITY,
						disabledUnchangedOptimizationCheck, BackupExtraMode.AUTO,
						PayloadMissingEntryClassifier.ALL_PRESENT,
						DeletionItemChecker.EMPTY);
					// The lookup is sized from the selection's total size and records into the
					// accumulator's range list and execution statistics, so the accumulator must
					// already hold the selection.
					try (RestoreItemDataLookup itemDataLookup =
							 mountPayloadInput.openItemDataLookup(
								 mountPointFullPath,
							mountPointDescriptor.getIndex(),
							mountPointDescriptor.getIndexCount(),
							decryption,
							backupKey,
							accumulator.getSelection().getTotalSize(),
							accumulator.getRangeList(),
							accumulator.getExecution())) {
						var restoreProducer = restoreProducerFactory.create(
							itemDataLookup);
						// Checking before each change stops the loop without touching the next
						// entry, and checking after it stops the loop as soon as the current
						// change has been applied.
						for (ChangeEvent change : changes) {
							if (cancellationToken.isCancelled()) {
								break;
							}
							change.accept(restoreProducer);
							// check again after each change so a cancellation
							// aborts the restore quickly
							if (cancellationToken.isCancelled()) {
								break;
							}
						}
						// The footer is read even when the loop ended early through cancellation.
						indexReader.footer();
					}
				}
			} catch (InterruptedIOException e) {
				throw new PayloadInterruptedException(e);
			} catch (AccessDeniedException e) {
				// An access failure is reported as a localized message naming the mount point's
				// full path, in place of the underlying exception.
				throw new PayloadRestoreException(
					MessageFormat.format(
						strRes.getString("access.denied.0"),
						mountPointDescriptor.getPath().getFullPath(File.separator)
					));
			} catch (IOException e) {
				throw new PayloadRestoreException(e);
			}
		}
	}
}
