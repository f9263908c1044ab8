package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

/**
 * Whether backups use VSS. Its one bean is the {@link com.jalvelio.service.vss.VssEnabledSetting}
 * that gives it key and default.
 */
public abstract class VssEnabledSetting extends BooleanSetting {

    protected VssEnabledSetting(String key, BooleanSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
