/*
 * Spring component that holds the shared services an ApplicationsRestorePanel needs and builds one
 * panel per owner frame. The constructor receives every dependency by injection. create passes
 * them, together with the given owner, directly into the panel constructor. Each call makes a new
 * panel with its own writers view. All panels built by one factory share the same writers
 * controller, restore model, async service and event bus.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.vss.GenericVssUiRestoreController;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.stereotype.Component;

@Component
class ApplicationsRestorePanelFactory {

	private final StringResource strRes;
	private final UiStyles styles;
	private final UiImages uiImages;
	private final UiPreconditions uiPreconditions;
	private final AsyncRequestService asyncRequestService;
	private final EventBus eventBus;
	private final GenericVssUiRestoreController genericVssUiRestoreController;
	private final RestoreModel restoreModel;

	public ApplicationsRestorePanelFactory(StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions,
			AsyncRequestService asyncRequestService, EventBus eventBus,
			GenericVssUiRestoreController genericVssUiRestoreController, RestoreModel restoreModel) {
		this.strRes = strRes;
		this.styles = styles;
		this.uiImages = uiImages;
		this.uiPreconditions = uiPreconditions;
		this.asyncRequestService = asyncRequestService;
		this.eventBus = eventBus;
		this.genericVssUiRestoreController = genericVssUiRestoreController;
		this.restoreModel = restoreModel;
	}

	/**
	 * The owner frame becomes the parent of any dialog the panel shows.
	 */
	ApplicationsRestorePanel create(JFrame owner) {
		return new ApplicationsRestorePanel(owner, strRes, styles, uiImages, uiPreconditions, genericVssUiRestoreController, restoreModel, asyncRequestService, eventBus);
	}

}
