/*
 * Cleans a local backup history folder against the list of stored backups for one account. cleanup
 * runs the steps in order. It keeps only platform backups, sorted newest first, and deletes
 * history entries not named for the account. It then examines each backup folder under the account
 * folder by loading its layout and checking the key, and deletes those that fail. Next it strips
 * .cache files from examined backups that are on the platform, except the newest one and the
 * local-copy base. Last, it deletes examined backups that are absent from the platform but no
 * newer than its newest backup. Examination results pass between these steps in a
 * LocalBackupsReport keyed by backup date.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.agentservice.localcopy.LocalCopyListBackupService;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.common.path.PathService;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCleanupService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupCleanupService.class);

	private final StringResource strRes;
	private final PathService pathService;
	private final FileService fileService;
	private final FileServices fileServices;
	private final LayoutService layoutService;
	private final SecurityServiceProvider securityServiceProvider;
	private final LocalCopyListBackupService localCopyListBackupService;
	private final LocalCopyFeatureService localCopyFeatureService;

	@Autowired
	public BackupCleanupService(
			final StringResource strRes,
			final PathService pathService,
			final FileService fileService,
			final FileServices fileServices,
			final LayoutService layoutService,
			final SecurityServiceProvider securityServiceProvider,
			final LocalCopyListBackupService localCopyListBackupService,
			final LocalCopyFeatureService localCopyFeatureService
	) {
		this.strRes = strRes;
		this.pathService = pathService;
		this.fileService = fileService;
		this.fileServices = fileServices;
		this.layoutService = layoutService;
		this.securityServiceProvider = securityServiceProvider;
		this.localCopyListBackupService = localCopyListBackupService;
		this.localCopyFeatureService = localCopyFeatureService;
	}

	/**
	 * Cleans up the backup history location: removes unknown folders,
	 * invalid backups, orphan backups and cache files of older backups.
	 *
	 * @param backupHistoryPath local path to remove files from
	 * @param backups           list of backups resulting from listing stored backups
	 * @param credentials       platform credentials providing the account id and encryption key
	 * @throws IOException              file io error reading/deleting
	 * @throws StoragePlatformException communication with platform error
	 */
	public void cleanup(final Path backupHistoryPath, final List<BackupInfo> backups,
			final AccountCredentials credentials) throws IOException, StoragePlatformException {

		// remove local backups and backups pending storage
		final List<BackupInfo> platformBackups = backups.stream()
				.filter(backupInfo -> backupInfo.getType() != BackupType.LOCAL && backupInfo.getType() != BackupType.PENDING)
				.collect(Collectors.toList());
		// order most recent first
		platformBackups.sort(Comparator.comparing(BackupInfo::getDate));
		// Sorting ascending and then reversing puts the newest first; getOrphanBackups reads index
		// 0, and the Iterables.skip below drops that same newest entry.
		Collections.reverse(platformBackups);

		final UUID accountId = credentials.getAccountId();
		// After this step only the entry ending in the account id remains under the history path,
		// which is the folder examined next.
		removeUnknownFilesAndFolders(backupHistoryPath, accountId);

		// Folders that fail examination are deleted at once; only backups that pass reach the
		// cache and orphan steps.
		final LocalBackupsReport report = examineLocalBackups(backupHistoryPath, accountId, SecureKey.fromString(credentials.getEncryptionKey()));
		removeInvalidBackups(report.getInvalidBackups());

		// Example: platform backups dated 12:00, 11:00 and 10:00 become 11:00 and 10:00 after the
		// skip, so the 12:00 backup keeps its cache files and only local backups dated 11:00 or
		// 10:00 are cleaned.
		final Iterable<Path> onlineBackupsExcludingMostRecent = getLocalOnlineBackups(report.getCompletedBackups(), Iterables.skip(platformBackups, 1));
		// Takes the unfiltered list, because LOCAL entries were filtered out of platformBackups.
		final Optional<Instant> syncBackup = getCommonLocalBackup(backups);
		removeBackupCacheFiles(onlineBackupsExcludingMostRecent, accountId, syncBackup);

		final Iterable<Path> orphanBackups = getOrphanBackups(report.getCompletedBackups(), platformBackups);
		removeOrphanBackups(orphanBackups);
	}

	/**
	 * Returns the newest date among local copies in retention, or empty when there are none; the
	 * sort is done in place on the returned list, so that list must be mutable.
	 */
	private Optional<Instant> getCommonLocalBackup(final List<BackupInfo> backups) {
		final List<BackupInfo> localCopiesInRetention = localCopyListBackupService.listLocalBackupsInRetention(backups, true);
		if (localCopiesInRetention.isEmpty()) {
			return Optional.empty();
		}

		localCopiesInRetention.sort(Comparator.comparing(BackupInfo::getDate));
		Collections.reverse(localCopiesInRetention);
		return Optional.of(localCopiesInRetention.get(0).getDate());
	}

	private void removeInvalidBackups(final Iterable<Path> backups) {
		for (Path backupPath : backups) {
			LOGGER.info(strRes.getString("invalid.backup.found.deleting"), pathService.getAbsolutePath(backupPath));
			fileServices.deleteFileTree(backupPath, strRes, CancellationToken.DISABLED);
		}
	}

	/**
	 * Skips the folder whose name equals the file name of the local-copy base found for
	 * syncBackup; when syncBackup is empty or no base is found, nothing is retained and every
	 * given folder is cleaned.
	 */
	private void removeBackupCacheFiles(final Iterable<Path> backups, final UUID accountId, final Optional<Instant> syncBackup) {
		final List<String> retainedBackupDates = Lists.newArrayList();
		if (syncBackup.isPresent()) {
			// The lookup takes the backup date in its BackupDate string form.
			final Optional<LocalCopyBaseModel> localCopyBaseBackup = localCopyFeatureService.findLocalBase(accountId, BackupDate.fromInstant(syncBackup.get()).asString());
			localCopyBaseBackup.ifPresent(model -> retainedBackupDates.add(pathService.getFileName(Paths.get(model.getPath()))));
		}

		StreamSupport.stream(backups.spliterator(), false)
				.filter(path -> retainedBackupDates.isEmpty() || !retainedBackupDates.contains(pathService.getFileName(path)))
				.forEach(this::removeBackupCacheFilesInPath);
	}

	private void removeBackupCacheFilesInPath(final Path backupPath) {
		// Only files whose name ends in .cache are deleted, and a log line is written only when at
		// least one was removed.
		final int deletedCount = fileServices.deleteFiles(backupPath, strRes, CancellationToken.DISABLED, file -> file != null && pathService.getFileName(file).endsWith(".cache"));
		if (deletedCount > 0) {
			LOGGER.info(strRes.getString("removed.backup.cache.files"), pathService.getAbsolutePath(backupPath));
		}
	}

	private void removeOrphanBackups(final Iterable<Path> backups) {
		for (Path backupPath : backups) {
			LOGGER.info(strRes.getString("orphan.backup.found.deleting"), pathService.getAbsolutePath(backupPath));
			fileServices.deleteFileTree(backupPath, strRes, CancellationToken.DISABLED);
		}
	}

	/**
	 * Deletes each direct entry of the history path whose path string does not end with the
	 * account id, such as a folder named for another account.
	 */
	private void removeUnknownFilesAndFolders(final Path backupHistoryPath, final UUID accountId) throws IOException {
		try (DirectoryStream<Path> directoryStream = fileService.newDirectoryStream(backupHistoryPath)) {
			for (Path path : directoryStream) {
				if (!path.toString().endsWith(accountId.toString())) {
					LOGGER.info(strRes.getString("orphan.account.found.deleting"), pathService.getAbsolutePath(path));
					fileServices.deleteFileTree(path, strRes, CancellationToken.DISABLED);
				}
			}
		}
	}

	/**
	 * Matches each platform backup to the examined local backup with the same date and returns
	 * their folders; platform dates with no local backup are skipped.
	 */
	private Iterable<Path> getLocalOnlineBackups(final Map<Instant, LayoutInfo> localBackups, final Iterable<BackupInfo> platformBackups) {
		final List<LayoutInfo> onlineList = Lists.newArrayList();
		for (BackupInfo backup : platformBackups) {
			final Instant backupDate = backup.getDate();
			if (localBackups.containsKey(backupDate)) {
				onlineList.add(localBackups.get(backupDate));
			}
		}
		return getBackupPaths(onlineList);
	}

	private Iterable<Path> getOrphanBackups(final Map<Instant, LayoutInfo> localBackups, final List<BackupInfo> platformBackups) {
		// With no platform backups nothing counts as an orphan, which also keeps get(0) below from
		// failing on an empty list.
		if (platformBackups.isEmpty()) {
			return Collections.emptyList();
		}

		// Works on a copy so the report's map is left unchanged; removing the dates that match the
		// platform leaves the local-only backups.
		final Map<Instant, LayoutInfo> orphanMap = Maps.newHashMap(localBackups);
		for (BackupInfo backup : platformBackups) {
			final Instant date = backup.getDate();
			if (orphanMap.containsKey(date)) orphanMap.remove(date);
		}
		// local backups newer than the most recent platform backup are not orphans
		final Instant mostRecentBackupDate = platformBackups.get(0).getDate();
		// Example: local backups at 09:00, 10:00 and 13:00 with platform backups at 12:00 and
		// 10:00 leave 09:00 and 13:00 after matching; 13:00 is newer than 12:00 and is kept, so
		// only the 09:00 folder is returned.
		orphanMap.keySet().removeIf(date -> date.compareTo(mostRecentBackupDate) > 0);
		return getBackupPaths(orphanMap.values());
	}

	/**
	 * A backup's folder is the parent of its layout file; null entries and layouts without a
	 * parent are dropped.
	 */
	private Iterable<Path> getBackupPaths(final Iterable<LayoutInfo> backups) {
		return StreamSupport.stream(backups.spliterator(), false)
				.map(info -> info == null ? null : info.getLayoutPath().getParent())
				.filter(o -> o != null)
				.collect(Collectors.toList());
	}

	/**
	 * A missing account folder yields an empty report, so the later steps delete nothing. Entries
	 * are examined with one shared DecryptionService that is closed at the end. Entries that pass
	 * are keyed by their layout's backup date, so a later entry with the same date replaces the
	 * earlier one, which is then neither deleted nor cleaned.
	 */
	private LocalBackupsReport examineLocalBackups(final Path backupHistoryPath, final UUID accountId, final SecureKey userKey) throws IOException {
		final List<Path> invalidBackups = Lists.newArrayList();
		final Map<Instant, LayoutInfo> completedBackups = Maps.newHashMap();
		final Path accountHistoryPath = backupHistoryPath.resolve(accountId.toString());
		if (!fileService.exists(accountHistoryPath)) {
			return new LocalBackupsReport(invalidBackups, completedBackups);
		}
		try (final DecryptionService decryptionService = securityServiceProvider.create()) {
			try (DirectoryStream<Path> stream = fileService.newDirectoryStream(accountHistoryPath)) {
				for (Path backupPath : stream) {
					final Optional<Pair<Instant, LayoutInfo>> result = examineBackup(decryptionService, userKey, backupPath);
					if (result.isPresent()) {
						final Pair<Instant, LayoutInfo> pair = result.get();
						completedBackups.put(pair.getLeft(), pair.getRight());
					} else {
						invalidBackups.add(backupPath);
					}
				}
			}
		}
		return new LocalBackupsReport(invalidBackups, completedBackups);
	}

	/**
	 * Returns the backup date and layout only when the layout file is found, loads and accepts the
	 * user key; any other outcome is logged and returns empty, so the caller lists the folder as
	 * invalid.
	 */
	private Optional<Pair<Instant, LayoutInfo>> examineBackup(final DecryptionService decryptionService, final SecureKey userKey, final Path backupPath) throws IOException {
		final Optional<Path> findResult = layoutService.findLayoutPath(backupPath);
		final Path layoutPath;
		if (findResult.isPresent()) {
			layoutPath = findResult.get();
		} else {
			LOGGER.error(strRes.getString("could.not.load.backup"), backupPath);
			return Optional.empty();
		}
		final LayoutInfo layoutInfo;
		try {
			layoutInfo = layoutService.loadLayoutInfo(layoutPath);
		} catch (InterruptedIOException e) {
			throw e;
		} catch (IllegalStateException | IOException e) {
			LOGGER.error(strRes.getString("could.not.load.backup"), backupPath, e);
			return Optional.empty();
		}
		try {
			if (!layoutInfo.checkKey(decryptionService, userKey)) {
				LOGGER.error(strRes.getString("could.not.unlock.backup"), backupPath);
				return Optional.empty();
			}
		} catch (InterruptedIOException e) {
			throw e;
		} catch (IOException e) {
			LOGGER.error(strRes.getString("could.not.unlock.backup"), backupPath, e);
			return Optional.empty();
		}
		return Optional.of(Pair.of(layoutInfo.getLayout().getBackupDate(), layoutInfo));
	}

	/**
	 * Carries examination results from examineLocalBackups to cleanup: folders to delete, and
	 * completed backups keyed by backup date.
	 */
	private static class LocalBackupsReport {
		private Iterable<Path> invalidBackups;
		private Map<Instant, LayoutInfo> completedBackups;

		LocalBackupsReport(final Iterable<Path> invalidBackups, final Map<Instant, LayoutInfo> completedBackups) {
			this.invalidBackups = invalidBackups;
			this.completedBackups = completedBackups;
		}

		Iterable<Path> getInvalidBackups() {
			return invalidBackups;
		}

		Map<Instant, LayoutInfo> getCompletedBackups() {
			return completedBackups;
		}
	}
}
