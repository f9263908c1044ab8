/*
 * Supplies the base transfer-model loader with computer containers, passing it node type LOCAL.
 * Every container it creates shares the one image set and files requester given at construction.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;

class FilesUiComputerFromTransferModelLoader extends FilesUiContainerFromTransferModelLoader<FilesUiComputer> {
    private final FilesUiImages images;
    private final FilesUiFilesRequester requester;

    FilesUiComputerFromTransferModelLoader(TreePathFactory treePathFactory,
                                          FilesUiSelectionStateModel stateModel,
                                          FilesUiImages images, FilesUiFilesRequester requester) {
        super(treePathFactory, FilesUiNode.Type.LOCAL, stateModel);
        this.images = images;
        this.requester = requester;
    }

    @Override
    public FilesUiComputer createContainer(TreePath nodePath, FilesUiSelectionStateModel stateModel) {
        return new FilesUiComputer(nodePath, stateModel, images, requester);
    }
}
