/*
 * Serves the network backup file tree. It builds FilesUiNetwork trees from a network transfer
 * model and loads the saved selection from the REST service. Every loader it creates shares one
 * FilesUiSelectionStateModel, built with an empty full system backup model and reset in place.
 * Files are requested over REST with the /networks suffix, and network volume management is
 * reported as supported.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class FilesUiNetworkBackupService extends FilesUiSelectionService implements FilesUiBackupService {

	/**
	 * Passed to the superclass and to each files requester created here.
	 */
	private static final String REST_ENDPOINT_SUFFIX = "/networks";

	private final FilesUiImages images;
	private final TreePathFactory treePathFactory;
	private final FilesUiSelectionStateModel stateModel;
	private final RestEndPoint restEndPoint;
	private final RestTemplate restTemplate;

	@Autowired
	public FilesUiNetworkBackupService(final UiPreconditions uiPreconditions, final FilesUiImages images, final TreePathFactory treePathFactory,
			final RestEndPoint restEndPoint, final RestTemplate restTemplate, final FiltersUiModel filtersUiModel) {
		super(uiPreconditions, restEndPoint, restTemplate, treePathFactory, REST_ENDPOINT_SUFFIX, new FilesUiFilesLoaderService(images));

		this.images = images;
		this.treePathFactory = treePathFactory;
		this.restEndPoint = restEndPoint;
		this.restTemplate = restTemplate;

		// Built once per service with an empty full system backup model, so every tree and
		// selection load shares the same state.
		stateModel = new FilesUiSelectionStateModel(filtersUiModel, FullSystemBackupModel.empty(), treePathFactory.create());
	}

	/**
	 * Each call makes a new requester and loader; only the state model, images and path factory
	 * are shared between them.
	 */
	private FilesUiNetworkFromTransferModelLoader createLoader() {
		final FilesUiFilesRequester requester = new FilesUiBackupFilesRequesterOverRest(restEndPoint, restTemplate, REST_ENDPOINT_SUFFIX);
		return new FilesUiNetworkFromTransferModelLoader(treePathFactory, stateModel, images, requester);
	}

	/**
	 * Builds the network tree from the selection model inside the given transfer model.
	 */
	FilesUiNetwork getNetwork(final NetworkTransferModel model) {
		final FilesUiNetworkFromTransferModelLoader loader = createLoader();
		return loader.load(model.getSelectionModel());
	}

	@Override
	public void resetStateModel() {
		// Clears the shared state model in place, so trees already built keep referring to it.
		stateModel.reset();
	}

	@Override
	public boolean isNetworkVolumeManagementSupported() {
		return true;
	}

	@Override
	public void loadSelectionModel() {
		// Fetches the network transfer model from the base URI plus /networks, the same path as
		// the suffix, then passes its selection to a new loader bound to the shared state model.
		final NetworkTransferModel model = restTemplate.getForObject(restEndPoint.getBaseUri() + "/networks", NetworkTransferModel.class);
		FilesUiNetworkFromTransferModelLoader loader = createLoader();
		loader.loadSelection(model.getSelectionModel());
	}

}
