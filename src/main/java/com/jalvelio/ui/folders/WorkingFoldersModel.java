/*
 * Pairs the data folder model with the logs folder model; both references are fixed, though each
 * folder's path remains settable.
 */
package com.jalvelio.ui.folders;

public class WorkingFoldersModel {

	private final WorkingFolderModel dataFolder;

	private final WorkingFolderModel logsFolder;

	WorkingFoldersModel(WorkingFolderModel dataFolder, WorkingFolderModel logsFolder) {

		this.dataFolder = dataFolder;
		this.logsFolder = logsFolder;
	}

	public WorkingFolderModel getDataFolder() {

		return dataFolder;
	}

	public WorkingFolderModel getLogsFolder() {

		return logsFolder;
	}
}
