/*
 * Registers as a Spring component an integer setting stored under KEY, with 30 as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class LogDeletionNumberOfDaysToKeepSetting extends IntegerSetting {

    public static final String KEY = "log.deleteold.days";

    public LogDeletionNumberOfDaysToKeepSetting() {
        super(KEY, 30);
    }
}
