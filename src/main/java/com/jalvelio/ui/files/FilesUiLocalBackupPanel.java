/*
 * Spring component that sets up the generic files panel for local backup, wiring it to the local
 * backup controller.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiLocalBackupPanel extends FilesUiPanel {

	@Autowired
	public FilesUiLocalBackupPanel(final StringResource strRes, final UiStyles uiStyles, final UiImages uiImages,
			final UiPreconditions uiPreconditions,
			final FilesUiLocalBackupController controller) {
		// No add or edit network volume views are passed here, which matches the local service
		// reporting no network volume management.
		super(strRes, uiStyles, uiImages, uiPreconditions, controller);
	}

}
