package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;

import java.awt.Container;

/**
 * JFS2 snapshots: whether this machine supports them, from the advanced page model.
 */
class Jfs2SnapshotUi extends SnapshotSupportUi {

    Jfs2SnapshotUi(Container contentPanel, StringResource strRes, AdvancedPageUiModel advancedPageUiModel) {
        super(contentPanel, strRes, "ui.advanced.jfs2", () -> advancedPageUiModel.getFeatureStatus().isJfs2SnapshotsSupported());
    }
}
