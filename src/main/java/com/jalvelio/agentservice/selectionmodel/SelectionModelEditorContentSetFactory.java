/*
 * Resolves a backup set file, either by id or by path, and pairs it with the fixed filter,
 * exclusion, lock-down and settings files from fileConfig. The resulting file set goes to the
 * system content-set factory. The default set is located through backupSetLocation, while other
 * ids are looked up in a list model scanned from the install directory. Only the id-based loadSet
 * can flag a set as default.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentservice.backupset.BackupSetIO;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.service.selectionmodel.BackupClientSelectionModelEditorFileSet;
import com.jalvelio.service.selectionmodel.SelectionModelContentSetFileConfig;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.service.selectionmodel.SystemSelectionModelEditorContentSetFactory;
import com.jalvelio.settings.SettingStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public class SelectionModelEditorContentSetFactory {
	private final StringResource strRes;
	private final FileService fileService;
	private final SystemSelectionModelEditorContentSetFactory systemContentSetFactory;
	private final SelectionModelContentSetFileConfig fileConfig;
	private final BackupSetLocation backupSetLocation;

	public SelectionModelEditorContentSetFactory(
			final StringResource strRes,
			final FileService fileService,
			final SystemSelectionModelEditorContentSetFactory systemContentSetFactory,
			final SelectionModelContentSetFileConfig fileConfig,
			final BackupSetLocation backupSetLocation
	) {
		this.strRes = strRes;
		this.fileService = fileService;
		this.systemContentSetFactory = systemContentSetFactory;
		this.fileConfig = fileConfig;
		this.backupSetLocation = backupSetLocation;
	}

	/**
	 * Calls equals on the constant, so a null id simply counts as not default.
	 */
	private boolean isDefaultBackupSet(final UUID id) {
		return BackupSetIO.DEFAULT_BACKUPSET_ID.equals(id);
	}

	/**
	 * When the id matches no known set, this throws BackupSetNotFoundException rather than an
	 * IOException from loading.
	 */
	public SelectionModelEditorContentSet loadSet(final SettingStore settingStore, final UUID id) throws IOException {
		final File backupSetFile =
				findBackupSet(settingStore, id)
						.orElseThrow(() -> new BackupSetNotFoundException(id));
		return loadSet(settingStore, isDefaultBackupSet(id), loadFileSet(backupSetFile));
	}

	public SelectionModelEditorContentSet loadSetFromPreviousBackup(
			final SettingStore settingStore,
			final Path backupPath
	) throws IOException {
		// A file from a previous backup is never treated as the default set, whatever set it came
		// from.
		final File backupSetFile = backupPath.toFile();
		return loadSet(settingStore, false, loadFileSet(backupSetFile));
	}

	private Optional<File> findBackupSet(final SettingStore settingStore, final UUID id) {
		if (isDefaultBackupSet(id)) {
			return Optional.of(backupSetLocation.resolvePath(settingStore).toFile());
		}

		// The scan folder loader is rebuilt on every lookup, so each call rescans the install
		// directory. It also receives the default id and its localized name.
		final File configDir = fileConfig.getInstallDir();
		final BackupSetListModelScanFolderLoader loader =
				new BackupSetListModelScanFolderLoader(
						fileService,
						BackupSetIO.DEFAULT_BACKUPSET_ID,
						strRes.getString("backupset.default"),
						configDir
				);
		final BackupSetListModel model = loader.load();
		// An unknown id gives empty, which the id-based loadSet turns into
		// BackupSetNotFoundException.
		if (model.containsById(id)) {
			return Optional.of(model.getFileById(id));
		}

		return Optional.empty();
	}

	/**
	 * Only the backup set file varies per call. The other six files always come from fileConfig.
	 */
	BackupClientSelectionModelEditorFileSet loadFileSet(final File backupSetFile) {
		final File filtersFile = fileConfig.getFiltersFile();
		final File profiledFile = fileConfig.getProfiledUserSettingsFile();
		final File profiledLockDownFile = fileConfig.getProfiledLockDownFile();
		final File userSettingsFile = fileConfig.getUserSettingsFile();
		return new BackupClientSelectionModelEditorFileSet(
				backupSetFile,
				filtersFile,
				fileConfig.getExclusionsFile(),
				profiledFile,
				fileConfig.getLockDownFile(),
				profiledLockDownFile,
				userSettingsFile
		);
	}

	/**
	 * Both public load paths funnel through here. It delegates directly to the system factory with
	 * no extra processing.
	 */
	SelectionModelEditorContentSet loadSet(
			final SettingStore settingStore,
			final boolean defaultSet,
			final SelectionModelEditorFileSet fileSet
	) throws IOException {
		return systemContentSetFactory.loadSet(settingStore, defaultSet, fileSet);
	}
}
