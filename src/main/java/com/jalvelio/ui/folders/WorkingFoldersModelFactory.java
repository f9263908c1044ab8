/*
 * Spring component that reads the data and logs directory settings from a UiSettings instance. It
 * wraps each value with its profiled flag in a WorkingFolderModel and returns both in one
 * WorkingFoldersModel.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.settings.DataDirectorySetting;
import com.jalvelio.ui.settings.LogsDirectorySetting;
import com.jalvelio.ui.settings.UiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkingFoldersModelFactory {

	private final DataDirectorySetting dataDirectorySetting;

	private final LogsDirectorySetting logsDirectorySetting;

	@Autowired
	WorkingFoldersModelFactory(DataDirectorySetting dataDirectorySetting, LogsDirectorySetting logsDirectorySetting) {

		this.dataDirectorySetting = dataDirectorySetting;
		this.logsDirectorySetting = logsDirectorySetting;
	}

	/**
	 * Builds new objects on every call, reading the settings at that moment. Later setPath calls
	 * change only the returned model, not the settings or earlier results.
	 */
	public WorkingFoldersModel create(UiSettings settings) {

		final WorkingFolderModel dataModel;
		final WorkingFolderModel logsModel;

		dataModel = new WorkingFolderModel(dataDirectorySetting.getValue(settings), dataDirectorySetting.isProfiled(settings));
		logsModel = new WorkingFolderModel(logsDirectorySetting.getValue(settings), logsDirectorySetting.isProfiled(settings));

		return new WorkingFoldersModel(dataModel, logsModel);
	}
}
