/*
 * Spring component that supplies the detail pane for adding a network volume. It keys itself as
 * ADD_NETWORK_VOLUME, takes its title from a string resource, and shows the injected
 * AddNetworkVolumeUiView.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.networks.AddNetworkVolumeUiView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiAddNetworkVolumeDetailView implements FilesUiDetailView {

  private final AddNetworkVolumeUiView view;

  @Autowired
  public FilesUiAddNetworkVolumeDetailView(AddNetworkVolumeUiView view) {
    this.view = view;
  }

  @Override
  public FilesUiDetail getKey() {
    return FilesUiDetail.ADD_NETWORK_VOLUME;
  }

  @Override
  public UiText getTitle() {
    return UiText.resource("ui.add.network.volume.heading.add");
  }

  @Override
  public java.awt.Component getUI() {
    return view.getUI();
  }

  /**
   * The source must be a FilesUiNetwork, or the cast throws ClassCastException. Cancel is enabled
   * only when the network is not a leaf, and the view is reset every time a model is set.
   */
  @Override
  public void setModel(FilesUiTreeEntry source) {
    FilesUiNetwork network = (FilesUiNetwork) source;
    view.setCancelEnabled(!network.isLeaf());
    view.reset();
  }

}
