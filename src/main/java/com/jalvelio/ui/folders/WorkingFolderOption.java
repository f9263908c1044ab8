/*
 * Lists the folder-editing choices: data and logs together, data only, or logs only. Each pairs
 * data and logs flags with a resource-key title.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.UiText;

public enum WorkingFolderOption {

	EDIT_DATA_AND_LOGS(true, true, UiText.resource("ui.edit.working.folders")),

	EDIT_DATA(true, false, UiText.resource("ui.edit.data.location")),

	EDIT_LOGS(false, true, UiText.resource("ui.edit.logs.location"));

	private final boolean data;

	private final boolean logs;

	private final UiText title;

	WorkingFolderOption(boolean data, boolean logs, UiText title) {

		this.data = data;
		this.logs = logs;
		this.title = title;
	}

	public boolean isData() {

		return data;
	}

	public boolean isLogs() {

		return logs;
	}

	public UiText getTitle() {

		return title;
	}
}
