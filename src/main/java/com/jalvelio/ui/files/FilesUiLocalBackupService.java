/*
 * Serves the local backup file tree. It builds computer trees from a local transfer model and
 * loads the saved selection from the REST service. Every loader it creates shares one
 * FilesUiSelectionStateModel, which carries the full system backup model and is reset in place
 * rather than replaced. Files are requested over REST with the /local suffix, and network volume
 * management is reported as unsupported.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class FilesUiLocalBackupService extends FilesUiSelectionService implements FilesUiBackupService {

	/**
	 * Passed to the superclass and to each files requester created here.
	 */
	private static final String REST_ENDPOINT_SUFFIX = "/local";

	private final FilesUiImages images;
	private final TreePathFactory treePathFactory;
	private final FilesUiSelectionStateModel stateModel;
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;

	@Autowired
	public FilesUiLocalBackupService(final UiPreconditions uiPreconditions, final FilesUiImages images, final TreePathFactory treePathFactory,
			final RestEndPoint restEndPoint, final RestTemplate restTemplate, final FiltersUiModel filtersUiModel, final FullSystemBackupModel fullSystemBackupModel) {
		super(uiPreconditions, restEndPoint, restTemplate, treePathFactory, REST_ENDPOINT_SUFFIX, new FilesUiFilesLoaderService(images));

		this.images = images;
		this.treePathFactory = treePathFactory;
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;

		// Built once per service, so every tree and selection load works against the same state,
		// rooted at a fresh path from the factory.
		stateModel = new FilesUiSelectionStateModel(filtersUiModel, fullSystemBackupModel, treePathFactory.create());
	}

	/**
	 * Each call makes a new requester and loader; only the state model, images and path factory
	 * are shared between them.
	 */
	private FilesUiComputerFromTransferModelLoader createLoader() {
		final FilesUiFilesRequester requester = new FilesUiBackupFilesRequesterOverRest(restEndPoint, restTemplate, REST_ENDPOINT_SUFFIX);
		return new FilesUiComputerFromTransferModelLoader(treePathFactory, stateModel, images, requester);
	}

	/**
	 * Builds the computer tree from the selection model inside the given transfer model.
	 */
	FilesUiComputer getComputer(final LocalTransferModel model) {
		final FilesUiComputerFromTransferModelLoader loader = createLoader();
		return loader.load(model.getSelectionModel());
	}

	/**
	 * Clears the shared state model in place, so trees already built keep referring to it.
	 */
	@Override
	public void resetStateModel() {
		stateModel.reset();
	}

	@Override
	public boolean isNetworkVolumeManagementSupported() {
		return false;
	}

	@Override
	public void loadSelectionModel() {
		// Fetches the local transfer model from the base URI plus /local, the same path as the
		// suffix, then passes its selection to a new loader bound to the shared state model.
		final LocalTransferModel model = restTemplate.getForObject(restEndPoint.getBaseUri() + "/local", LocalTransferModel.class);
		FilesUiComputerFromTransferModelLoader loader = createLoader();
		loader.loadSelection(model.getSelectionModel());
	}

}
