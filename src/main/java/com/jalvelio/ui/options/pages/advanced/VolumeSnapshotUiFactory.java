/*
 * Picks and builds the volume snapshot panel for the advanced options page from the platform
 * features the page model reports. Each call to createVolumeSnapshotUi asks the feature status
 * once or twice, then constructs a new LVM, JFS2 or VSS panel in the supplied container. The LVM
 * and JFS2 panels need only strings and the page model, so most injected fields are held solely
 * for the VSS panel.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;

import java.awt.Container;

public class VolumeSnapshotUiFactory implements VolumeSnapshotUi.Factory {

    private AsyncRequestService asyncRequestService;
    private final UiSettings settings;
    private final StringResource strRes;
    private UiStyles uiStyles;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final UiDeveloperMode uiDeveloperMode;
    private final LocalCopyUiModel localCopyUiModel;
    private UiVssProviderIdSetting uiVssProviderIdSetting;

    public VolumeSnapshotUiFactory(StringResource strRes,
                                   UiStyles uiStyles,
                                   UiSettings settings,
                                   UiVssProviderIdSetting uiVssProviderIdSetting,
                                   AdvancedPageUiModel advancedPageUiModel,
                                   LocalCopyUiModel localCopyUiModel,
                                   UiDeveloperMode uiDeveloperMode,
                                   AsyncRequestService asyncRequestService) {
        this.settings = settings;
        this.strRes = strRes;
        this.advancedPageUiModel = advancedPageUiModel;
        this.uiDeveloperMode = uiDeveloperMode;
        this.localCopyUiModel = localCopyUiModel;
        this.asyncRequestService = asyncRequestService;
        this.uiStyles = uiStyles;
        this.uiVssProviderIdSetting = uiVssProviderIdSetting;
    }

    @Override
    public VolumeSnapshotUi createVolumeSnapshotUi(Container contentPanel) {
        // LVM is checked first, so if the status reports both LVM and JFS2 support, the LVM panel
        // wins; VSS is the fallback whenever neither flag is set, not a positive check.
        if (isLvmSupported()) {
            return createLvmSnapshotUi(contentPanel);
        } else if (isJfs2Supported()) {
            return createJfs2SnapshotUi(contentPanel);
        } else {
            return createVssSnapshotUi(contentPanel);
        }
    }

    private VolumeSnapshotUi createJfs2SnapshotUi(Container contentPanel) {
        return new Jfs2SnapshotUi(contentPanel, strRes, advancedPageUiModel);
    }

    private boolean isJfs2Supported() {
        return getFeatureStatus().isJfs2SnapshotsSupported();
    }

    private boolean isLvmSupported() {
        return getFeatureStatus().isLvmSnapshotsSupported();
    }

    /**
     * Reads the status from the page model on every call rather than caching it, so the LVM and
     * JFS2 checks each see the model's current value.
     */
    private FeatureStatusService.FeatureStatus getFeatureStatus() {
        return advancedPageUiModel.getFeatureStatus();
    }

    private VolumeSnapshotUi createLvmSnapshotUi(Container contentPanel) {
        return new LvmSnapshotUi(contentPanel, strRes, advancedPageUiModel);
    }

    private VolumeSnapshotUi createVssSnapshotUi(Container contentPanel) {
        // Only this panel gets the async service, styles, settings, provider-id setting,
        // local-copy model and developer mode, with the container passed last instead of first.
        return new VssSnapshotUi(asyncRequestService, uiStyles, settings, uiVssProviderIdSetting, strRes, advancedPageUiModel, localCopyUiModel, uiDeveloperMode, contentPanel);
    }
}
