/*
 * Registers as a Spring component a string setting under KEY whose default is 12:00.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class SchedulerTimeSetting extends StringSetting {

    public static final String KEY = "scheduler.time";

    public SchedulerTimeSetting() {
        super(KEY, "12:00");
    }
}
