package com.jalvelio.ui;

import java.awt.Color;

import javax.swing.border.MatteBorder;

/**
 * A one pixel line on the right edge only.
 */
public class RightLineBorder extends MatteBorder {

    public RightLineBorder(Color color) {
        super(0, 0, 0, 1, color);
    }
}
