/*
 * Estimates a restore for one mount point by reading its encrypted backup index and passing each
 * entry to a restore planner. The planner applies the entry filter and records its results in the
 * shared accumulator, so no payload is restored here. execute connects the index input, payload
 * input and output through one network connection manager, opens the decryption service and index
 * reader, and visits entries until the index ends or the restore is cancelled. It then logs the
 * planner's total selected size and rethrows I/O failures as restore or interruption exceptions.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointInclusionRootRestoreEstimationCalculation
	extends AbstractMountPointInclusionRootRestoreCalculation {
	private static final Logger LOGGER =
		LoggerFactory.getLogger(
			MountPointInclusionRootRestoreEstimationCalculation.class);
	private final RestoreAccumulator accumulator;
	private final BackupMountIndexInput mountIndexInput;
	private final BackupMountPayloadInput mountPayloadInput;
	private final RestoreMountOutput mountOutput;
	private final BooleanIndexEntryVisitor filter;
	private final TreePath mountPoint;
	private final SecureKey backupKey;
	private final SecurityServiceProvider securityServiceProvider;
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;

	public MountPointInclusionRootRestoreEstimationCalculation(
		TreePath mountPoint,
		SecureKey backupKey,
		SecurityServiceProvider securityServiceProvider,
		BooleanIndexEntryVisitor filter,
		RestoreAccumulator accumulator,
		BackupMountIndexInput mountIndexInput,
		BackupMountPayloadInput mountPayloadInput,
		RestoreMountOutput mountOutput,
		CancellationToken cancellationToken,
		StringResource strRes,
		NetworkConnectionManagerFactory networkConnectionManagerFactory) {
		// Error paths in execute need strRes to format messages, so a null value is rejected at
		// construction.
		Preconditions.checkNotNull(strRes, "strRes");

		this.mountPoint = mountPoint;
		this.backupKey = backupKey;
		this.securityServiceProvider = securityServiceProvider;
		this.cancellationToken = cancellationToken;
		this.strRes = strRes;
		this.filter = filter;
		this.accumulator = accumulator;
		this.mountIndexInput = mountIndexInput;
		this.mountPayloadInput = mountPayloadInput;
		this.mountOutput = mountOutput;
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
	}

	@Override
	public String getName() {
		return String.format(
			"%s restore estimation",
			mountPoint.getDisplayName());
	}

	@Override
	public RestoreAccumulator getAccumulator() {
		return accumulator;
	}

	@Override
	public void execute() {
		// An already-cancelled estimation opens no connections or channels.
		if (cancellationToken.isCancelled()) {
			return;
		}
		String mountPointFullPath = mountPoint
			.getFullPath(Joiner.on(File.separatorChar));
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
				try (DecryptionService decryption = securityServiceProvider.create()) {
					// The planner holds the filter and accumulator, so the same accumulator can
					// later drive the real restore with the selection this pass builds.
					RestorePlanner planner = new RestorePlanner(filter, accumulator)
						;
					// These close in reverse order: reader, data pack channel, then index channel;
					// the decryption service opened above stays open until after the debug log.
					try (var indexChannel = mountIndexInput.openIndexChannel();
						 DataPackInputChannel dataPackInputChannel =
							 new DataPackInputChannel(IndexHeader.MAGIC,
								 indexChannel, backupKey,
								 decryption, new ChunkIndex(
								 mountIndexInput.openIndexChunksChannel()));
						 IndexSequentialReader indexReader =
							 new IndexSequentialReader(new SequentialIndexDataInput(
								 ExtraDataKeyFilter.DEFAULT,
								 dataPackInputChannel,
								 strRes))) {
						IndexEntry entry;
						// Each entry is read before cancellation is checked, so a cancel that
						// arrives just then discards the entry just read without planning it. A
						// null entry marks the end of the index, and the footer is not read.
						while ((entry = indexReader.readEntry()) != null &&
							!cancellationToken.isCancelled()) {
							entry.accept(planner);
						}
					}
					// Logged after the index resources have closed, so the total covers every
					// entry the planner visited.
					LOGGER.debug(
						"Total payload {} bytes selected for restore from mount {}",
						planner.getTotalSize(),
						mountPointFullPath,
						mountPayloadInput);
				}
			}
			catch (InterruptedIOException e) {
				// Interruption is reported as its own exception type; it must be caught before
				// IOException because it is a subtype.
				throw new PayloadInterruptedException(e);
			}
			catch (AccessDeniedException e) {
				// A denied access becomes a localized message naming the mount point's full path.
				throw new PayloadRestoreException(
					MessageFormat.format(
						strRes.getString("access.denied.0"),
						mountPoint.getFullPath(File.separator)
					));
			}
			catch (IOException e) {
				throw new PayloadRestoreException(e);
			}
		}
	}
}
