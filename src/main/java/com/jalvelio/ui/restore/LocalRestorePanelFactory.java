/*
 * Spring component that keeps the shared UI services for LocalRestorePanel and builds one panel
 * per owner frame. It is injected with the local-specific file controller, which every panel
 * receives under the general FilesUiRestoreController type. Each call to create makes a new
 * RestoreEmptyView and a new RestoreSetupController, both bound to the given frame. Panels made
 * for different frames therefore never share those two objects, while all of them share the
 * injected services.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.files.FilesUiLocalRestoreController;
import com.jalvelio.ui.files.FilesUiRestoreController;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.setup.RestoreSetupController;
import com.jalvelio.ui.restore.setup.RestoreSetupControllerFactory;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LocalRestorePanelFactory {

	private final StringResource strRes;
	private final UiStyles uiStyles;
	private final UiImages uiImages;
	private final UiPreconditions uiPreconditions;
    /**
     * Held under the general type so it can be passed straight to the LocalRestorePanel
     * constructor.
     */
    private final FilesUiRestoreController filesUiLocalRestoreController;
    private final RestoreSetupControllerFactory restoreSetupControllerFactory;

    @Autowired
	public LocalRestorePanelFactory(
			StringResource strRes,
			UiStyles uiStyles,
			UiImages uiImages,
			UiPreconditions uiPreconditions,
            FilesUiLocalRestoreController filesUiLocalRestoreController,
            RestoreSetupControllerFactory restoreSetupControllerFactory
	) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.uiPreconditions = uiPreconditions;
        this.filesUiLocalRestoreController = filesUiLocalRestoreController;
        this.restoreSetupControllerFactory = restoreSetupControllerFactory;
	}

	LocalRestorePanel create(JFrame owner) {
		// The empty view and setup controller are created per call rather than stored, since each
		// depends on the owner frame.
		RestoreEmptyView restoreEmptyView = new RestoreEmptyView(owner, strRes);
        RestoreSetupController restoreSetupController = restoreSetupControllerFactory.create(owner);
		return new LocalRestorePanel(strRes, uiStyles, uiImages, uiPreconditions, filesUiLocalRestoreController, restoreSetupController, restoreEmptyView);
	}
}
