/*
 * Spring component for an integer setting stored under application.memory; its default of 1024
 * megabytes is one gigabyte.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Memory limit in megabytes.
 */
@Component
public class UiMemoryLimitSetting extends IntegerSetting {

    public static final String KEY = "application.memory";

    public UiMemoryLimitSetting() {
        super(KEY, 1024);
    }
}
