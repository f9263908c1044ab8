/*
 * Registers as a Spring component an integer setting under KEY whose default of 3 counts in the
 * megabytes the class comment names.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Threshold in megabytes.
 */
@Component
public class AsyncStreamProcessingSizeThresholdSetting extends IntegerSetting {

    public static final String KEY = "async_streams.size_threshold";

    public AsyncStreamProcessingSizeThresholdSetting() {
        super(KEY, 3);
    }
}
