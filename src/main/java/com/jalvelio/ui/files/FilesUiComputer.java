/*
 * Container that stands for the local computer in the files tree. It answers three visitor kinds
 * by double dispatch, picks its icon from the computer image set by the current rule result, and
 * shows its contents in the compact file table.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;

class FilesUiComputer extends FilesUiContainer {
    public FilesUiComputer(TreePath computerPath, FilesUiSelectionStateModel stateModel, FilesUiImages images, FilesUiFilesRequester requester) {
        super(computerPath, stateModel, images, requester);
    }

    @Override
    public void accept(FilesUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(FilesUiEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    void accept(FilesUiContainerVisitor visitor) {
        visitor.visit(this);
    }

    public UiImage getIcon() {
        // The icon follows the rule result, so a change of selection state changes the image.
        return getImageModel().computer().getImage(getRule().getResult());
    }

    @Override
    public FilesUiDetail getDetail() {
        return FilesUiDetail.FILE_COMPACT_TABLE;
    }
}
