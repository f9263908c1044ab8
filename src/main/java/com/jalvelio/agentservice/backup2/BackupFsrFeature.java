/*
 * Supplier that reports whether an FSR feature is active for one fixed SettingStore, rechecking on
 * each get.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.settings.SettingStore;

import java.util.function.Supplier;

class BackupFsrFeature implements Supplier<Boolean> {
    private final FsrFeature feature;
    private final SettingStore settingStore;

    BackupFsrFeature(FsrFeature feature, SettingStore settingStore) {
        this.feature = feature;
        this.settingStore = settingStore;
    }

    @Override
    public Boolean get() {
        // Short-circuits, so the model is never read when the feature is unsupported.
        return feature.isSupported() && feature.getModel(settingStore).isEnabled();
    }
}
