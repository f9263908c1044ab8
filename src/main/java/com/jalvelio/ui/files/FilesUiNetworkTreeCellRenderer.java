package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders every row as the same localized network label. The icon comes from the entry itself.
 */
class FilesUiNetworkTreeCellRenderer extends DefaultTreeCellRenderer {

  private final StringResource strRes;
  private final UiImages uiImages;

  /**
   * Constructs a {@code FilesUiNetworkTreeCellRenderer} using the given text and images.
   *
   * @param strRes the string resource to be used for labels.
   * @param uiImages images to be used in the tree.
   */
  FilesUiNetworkTreeCellRenderer(StringResource strRes, UiImages uiImages) {
    this.strRes = strRes;
    this.uiImages = uiImages;
  }

  @Override
  public Component getTreeCellRendererComponent(
      JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {

    // The tree must hold only FilesUiNetwork values here; any other value throws
    // ClassCastException.
    FilesUiNetwork entry = (FilesUiNetwork) value;
    Icon icon = getNetworkIcon(entry);
    // Open and closed icons are set on every call, because one renderer instance serves all rows.
    setOpenIcon(icon);
    setClosedIcon(icon);

    String text = strRes.getString("ui.files.network.name");
    // Passing leaf as false makes the superclass pick the open or closed icon, never the leaf
    // icon.
    Component component =
        super.getTreeCellRendererComponent(tree, text, selected, expanded, false, row, hasFocus);

    if (selected) {
      component.setForeground(Color.white);
    } else {
      component.setForeground(Color.black);
    }

    return component;
  }

  private Icon getNetworkIcon(FilesUiNetwork entry) {
    return uiImages.getIcon(entry.getIcon());
  }
}
