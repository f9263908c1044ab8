/*
 * Loader for network trees: the shared container loading logic runs with the NETWORK node type,
 * and this class supplies FilesUiNetwork as the root.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;

class FilesUiNetworkFromTransferModelLoader extends FilesUiContainerFromTransferModelLoader<FilesUiNetwork> {

	private final FilesUiImages images;
	private final FilesUiFilesRequester requester;

	FilesUiNetworkFromTransferModelLoader(final TreePathFactory treePathFactory, final FilesUiSelectionStateModel stateModel,
			final FilesUiImages images, final FilesUiFilesRequester requester) {
		// NETWORK tells the shared loader which node type this tree's root has.
		super(treePathFactory, FilesUiNode.Type.NETWORK, stateModel);
		this.images = images;
		this.requester = requester;
	}

	/**
	 * Each root gets the same images and requester given to this loader, together with the
	 * caller's path and state model.
	 */
	@Override
	public FilesUiNetwork createContainer(final TreePath rootPath, final FilesUiSelectionStateModel stateModel) {
		return new FilesUiNetwork(rootPath, stateModel, images, requester);
	}
}
