package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;

import java.awt.Container;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;

/**
 * A snapshot kind the service takes on its own where the platform supports it (LVM, JFS2): the page
 * tells whether this machine supports it. The choice of snapshot volumes is not edited here, so
 * there is nothing to load into the settings or save from them.
 */
abstract class SnapshotSupportUi implements VolumeSnapshotUi {
    private final StringResource strRes;
    private final String keyPrefix;
    private final BooleanSupplier supported;
    private final JLabel supportLabel = new JLabel();

    SnapshotSupportUi(Container contentPanel, StringResource strRes, String keyPrefix, BooleanSupplier supported) {
        this.strRes = strRes;
        this.keyPrefix = keyPrefix;
        this.supported = supported;
        contentPanel.add(supportLabel, "span, wrap");
    }

    @Override
    public void loadContentsFromUiModel() {
        supportLabel.setText(strRes.getString(keyPrefix + (supported.getAsBoolean() ? ".supported" : ".unsupported")));
    }

    @Override
    public void saveContentsToUiModel() {
        // The platform decides; nothing here is the user's to change.
    }

    @Override
    public void validate() {
        // Nothing to check: the page shows no input.
    }
}
