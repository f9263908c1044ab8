/*
 * Container node for network volumes. It sends each visitor type to its network-specific visit,
 * and picks its detail view by whether it has children.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;

class FilesUiNetwork extends FilesUiContainer {

	public FilesUiNetwork(final TreePath path, final FilesUiSelectionStateModel stateModel, final FilesUiImages images, final FilesUiFilesRequester requester) {
		super(path, stateModel, images, requester);
	}

	@Override
	public void accept(final FilesUiTreeEntryVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(final FilesUiEntryVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	void accept(final FilesUiContainerVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The icon comes from the network image set and follows the node's selection result.
	 */
	public UiImage getIcon() {
		return getImageModel().network().getImage(getRule().getResult());
	}

	/**
	 * With no children the detail area offers to add a network volume; otherwise it shows the
	 * compact file table.
	 */
	@Override
	public FilesUiDetail getDetail() {
		if (isLeaf()) {
			return FilesUiDetail.ADD_NETWORK_VOLUME;
		}

		return FilesUiDetail.FILE_COMPACT_TABLE;
	}
}
