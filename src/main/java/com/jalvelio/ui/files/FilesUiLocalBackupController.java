/*
 * Spring component that builds the shared backup controller around the local backup service, so
 * its requests act on the local file selection.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiLocalBackupController extends FilesUiBackupController {

	/**
	 * All behavior comes from the superclass; only the service type differs.
	 */
	@Autowired
	public FilesUiLocalBackupController(final FilesUiLocalBackupService model, final AsyncRequestService asyncRequestService,
			final EventBus eventBus, final UiPreconditions uiPreconditions) {
		super(model, asyncRequestService, eventBus, uiPreconditions);
	}

}
