/*
 * Registers as a Spring component an integer setting under KEY whose default value is 4.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class MaximumConcurrentDevicesSetting extends IntegerSetting {

    public static final String KEY = "maximum.concurrent.devices";

    public MaximumConcurrentDevicesSetting() {
        super(KEY, 4);
    }
}
