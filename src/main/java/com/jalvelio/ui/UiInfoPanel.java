/*
 * Shows a single status line inside a transparent panel that callers embed through getUI. The line
 * is a grayed label with an optional icon, horizontally centered. showLoading, setInfo and
 * setProblem all route into setText, which replaces the icon and the text together. showLoading
 * uses the loading image, setInfo clears the icon and setProblem uses the failure image. The text
 * is resolved through the StringResource on every call.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class UiInfoPanel {
    private final StringResource strRes;
    private final UiImages uiImages;

    private final JPanel panel;
    private final JLabel label;

    public UiInfoPanel(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        label = new JLabel();
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        JPanel infoPanel = new JPanel(new MigLayout("fillx", "[::]"));
        infoPanel.add(label, "growx, wrap");
        infoPanel.setOpaque(false);
        // The row constraint places the inner panel about a third of the way down, not at the
        // vertical center.
        panel = new JPanel(new MigLayout("fill", "[center]", "[align 33%]"));
        panel.setOpaque(false);
        panel.add(infoPanel);
    }

    public JComponent getUI() {
        return panel;
    }

    public void showLoading() {
        showLoading(UiText.resource("ui.loading"));
    }

    public void showLoading(UiText text) {
        ImageIcon icon = uiImages.loading();
        setText(icon, true, text);
    }

    public void setInfo(UiText text) {
        setText(null, false, text);
    }

    public void setProblem(UiText text) {
        ImageIcon icon = uiImages.fail();
        setText(icon, false, text);
    }

    private void setText(ImageIcon icon, boolean observe, UiText text) {
        // Only the loading icon is given the label as its image observer, so an animated image
        // keeps repainting the label; the failure icon is set without one.
        if (observe && icon != null) {
            icon.setImageObserver(label);
        }
        label.setIcon(icon);
        label.setText(text.toText(strRes));
    }


    public void setVisible(boolean visible) {
        panel.setVisible(visible);
    }
}
