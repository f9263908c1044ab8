package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;

import java.awt.Container;

/**
 * LVM snapshots: whether this machine supports them, from the advanced page model.
 */
class LvmSnapshotUi extends SnapshotSupportUi {

    LvmSnapshotUi(Container contentPanel, StringResource strRes, AdvancedPageUiModel advancedPageUiModel) {
        super(contentPanel, strRes, "ui.advanced.lvm", () -> advancedPageUiModel.getFeatureStatus().isLvmSnapshotsSupported());
    }
}
