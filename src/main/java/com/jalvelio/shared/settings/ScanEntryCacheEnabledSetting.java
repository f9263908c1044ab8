/*
 * Registers as a Spring component a boolean setting under KEY whose default value is true.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class ScanEntryCacheEnabledSetting extends BooleanSetting {

    public static final String KEY = "scan.entry.cache.enabled";

    public ScanEntryCacheEnabledSetting() {
        super(KEY, true);
    }
}
