/*
 * Registers as a Spring component an integer setting under KEY whose default value is 1000.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class ScanEntryCacheRangeSizeSetting extends IntegerSetting {

    public static final String KEY = "scan.entry.cache.range.size";

    public ScanEntryCacheRangeSizeSetting() {
        super(KEY, 1000);
    }
}
