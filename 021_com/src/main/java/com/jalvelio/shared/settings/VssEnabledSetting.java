package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether backups use VSS, as the {@link com.jalvelio.service.vss.VssEnabledSetting} holds it.
 */
@Component
public class VssEnabledSetting extends BooleanSetting {

    /**
     * Takes the key and the default of that bean, so both read the same stored value.
     */
    public VssEnabledSetting(com.jalvelio.service.vss.VssEnabledSetting setting) {
        super(setting.getKey(), setting::getDefault);
    }
}
