/*
 * Spring component that sets up the generic files panel for network backup, wiring in its
 * controller and the views for adding and editing network volumes.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiNetworkBackupPanel extends FilesUiPanel {

	@Autowired
	public FilesUiNetworkBackupPanel(final StringResource strRes, final UiStyles uiStyles, final UiImages uiImages,
			final UiPreconditions uiPreconditions,
			final FilesUiNetworkBackupController controller,
			final FilesUiAddNetworkVolumeDetailView add, final FilesUiEditNetworkVolumeDetailView edit) {
		// The add and edit volume views are passed only here, in line with the network service
		// reporting network volume management as supported.
		super(strRes, uiStyles, uiImages, uiPreconditions, controller, add, edit);
	}

}
