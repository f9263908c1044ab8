/*
 * Spring component that builds the shared backup controller around the network backup service.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiNetworkBackupController extends FilesUiBackupController {

	@Autowired
	public FilesUiNetworkBackupController(final FilesUiNetworkBackupService model, final AsyncRequestService asyncRequestService,
			final EventBus eventBus, final UiPreconditions uiPreconditions) {
		// All behavior comes from the superclass; only the service type differs.
		super(model, asyncRequestService, eventBus, uiPreconditions);
	}
}
