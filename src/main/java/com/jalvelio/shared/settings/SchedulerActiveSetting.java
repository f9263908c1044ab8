/*
 * Registers as a Spring component a boolean setting under KEY whose default is true.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class SchedulerActiveSetting extends BooleanSetting {

    public static final String KEY = "scheduler.active";

    public SchedulerActiveSetting() {
        super(KEY, true);
    }
}
