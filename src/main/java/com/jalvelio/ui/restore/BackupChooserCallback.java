package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;

/*
 *
 * Called to notify of various backup events on the account storage.
 *
 */
interface BackupChooserCallback {

	void loadingBackupList();

	void accountNotSetup();

	void accountDisabled();

	void accountError();

	void listBackupsCancelled();

	void noBackupsFound();

	void backupSelected(BackupInfo backup);

}
