/*
 * Provides the network restore mode. loadBackup accepts only backups that have a network part,
 * turns each into a file-tree model and shows it in the wrapped FilesUiPanel. restore builds the
 * user's selection from that model and passes it, with the matching backup, to the setup
 * controller. With no model loaded, or no inclusion roots selected, restore only shows the
 * empty-selection view.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.files.FilesUiContainer;
import com.jalvelio.ui.files.FilesUiPanel;
import com.jalvelio.ui.files.FilesUiRestoreController;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.setup.RestoreSetupController;

import javax.swing.Icon;
import javax.swing.JComponent;

class NetworkRestorePanel implements RestoreModePanel {

	private final StringResource strRes;
	private final RestoreSetupController restoreSetupController;
	private final UiImages uiImages;
	private final FilesUiRestoreController filesUiRestoreController;
	private final RestoreEmptyView restoreEmptyView;
	private final FilesUiPanel panel;

	/**
	 * Null until a backup with a network part is loaded; always replaced in the same step as
	 * container so the two stay matched.
	 */
	private BackupInfo backupInfo;
	private FilesUiContainer container;

	NetworkRestorePanel(
			StringResource strRes,
			UiStyles uiStyles,
			UiImages uiImages,
			UiPreconditions uiPreconditions,
			FilesUiRestoreController filesUiRestoreController,
			RestoreSetupController restoreSetupController,
			RestoreEmptyView restoreEmptyView
	) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.filesUiRestoreController = filesUiRestoreController;
        this.restoreSetupController = restoreSetupController;
        this.restoreEmptyView = restoreEmptyView;
        panel = new FilesUiPanel(strRes, uiStyles, uiImages, uiPreconditions, filesUiRestoreController);
	}

	@Override
	public String getTitle() {
		return strRes.getString("ui.backup.networks.mode");
	}

	@Override
	public Icon getIcon() {
		return uiImages.getIcon(UiImage.NETWORK_MODE);
	}

	@Override
	public JComponent getUI() {
		return panel.getUI();
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void restore() {
		// Nothing has been loaded yet, so there is no selection to build.
		if (container == null) {
			restoreEmptyView.show();
			return;
		}
        // Built from the container's current editor state each time restore runs, so later tree
        // edits are included.
        BasicSelectionModel selectionModel = container.getStateModel().getEditor().build();
		if (!selectionModel.hasInclusionRoots()) {
			restoreEmptyView.show();
        } else {
			restoreSetupController.start(backupInfo, selectionModel);
		}
	}

	@Override
	public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
		// A backup without a network part is ignored and the previously loaded model and backup
		// stay active.
		if (!backupInfoExtended.getNetwork().isPresent()) {
			return;
		}
        final FilesUiContainer container = filesUiRestoreController.createModel(backupInfo, backupInfoExtended);
        panel.setModel(container);
		// Assigned only after the model is created and set on the panel, so a failure in either
		// call keeps the earlier pair.
		this.backupInfo = backupInfo;
		this.container = container;
	}
}
