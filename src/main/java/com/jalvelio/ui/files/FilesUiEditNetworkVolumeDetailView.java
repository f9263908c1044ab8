/*
 * A Spring component that shows the network-volume editing view for a selected network node.
 * setModel wraps the node and its path name in a NetworkVolumeUiModel and passes it to the
 * injected view, whose component is also returned as this panel's UI.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.networks.EditNetworkVolumeUiView;
import com.jalvelio.ui.networks.NetworkVolumeUiModel;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiEditNetworkVolumeDetailView implements FilesUiDetailView {

    private final EditNetworkVolumeUiView view;

    @Autowired
    public FilesUiEditNetworkVolumeDetailView(EditNetworkVolumeUiView view) {
        this.view = view;
    }

    @Override
    public FilesUiDetail getKey() {
        return FilesUiDetail.EDIT_NETWORK_VOLUME;
    }

    @Override
    public UiText getTitle() {
        return UiText.resource("ui.add.network.volume.heading.edit");
    }

    @Override
    public java.awt.Component getUI() {
        return view.getUI();
    }

    @Override
    public void setModel(FilesUiTreeEntry source) {
        // A source that is not a FilesUiNode throws ClassCastException. A node of any type other
        // than NETWORK throws IllegalStateException.
        FilesUiNode node = (FilesUiNode) source;
        Preconditions.checkState(node.getType() == FilesUiNode.Type.NETWORK, "Only network nodes allowed");
        NetworkVolumeUiModel model = new NetworkVolumeUiModel(node, node.getPath().getName(), Optional.empty(), Optional.empty());
        view.setModel(model);
    }
}
