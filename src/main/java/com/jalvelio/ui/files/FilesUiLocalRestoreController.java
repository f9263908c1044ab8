/*
 * Spring component that builds the shared restore controller around the local restore service.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiLocalRestoreController extends FilesUiRestoreController {

	@Autowired
	public FilesUiLocalRestoreController(final UiPreconditions uiPreconditions, final AsyncRequestService asyncRequestService, final EventBus eventBus,
			FilesUiLocalRestoreService service) {
		// All behavior comes from the superclass; only the service type differs.
		super(uiPreconditions, asyncRequestService, eventBus, service);
	}
}
