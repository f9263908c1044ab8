/*
 * Registers as a Spring component an integer setting under KEY whose default value is 10000.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class ScanEntryCacheThresholdSetting extends IntegerSetting {

    public static final String KEY = "scan.entry.cache.threshold";

    public ScanEntryCacheThresholdSetting() {
        super(KEY, 10000);
    }
}
