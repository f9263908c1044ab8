/*
 * Builds a progress bar coloured by a caller-supplied style. ProgressBarStyle is the small
 * interface such styles implement, giving a foreground and a background colour.
 */
package com.jalvelio.ui.components;

import com.jalvelio.common.StringResource;

import java.awt.Color;

import javax.swing.JProgressBar;

/**
 * Creates Swing components in the UI's styles.
 */
public class ComponentFactory {
    private final StringResource strRes;

    public ComponentFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    public JProgressBar progressBar(ProgressBarStyle style) {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setForeground(style.getForeground());
        progressBar.setBackground(style.getBackground());
        // The border is not painted, so only the style's two colours show.
        progressBar.setBorderPainted(false);
        return progressBar;
    }

    public interface ProgressBarStyle {
        Color getForeground();

        Color getBackground();
    }
}
