/*
 * Spring component for a boolean setting stored under update.periodic.check.enabled, whose default
 * is true.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class UpdatePeriodicCheckEnabledSetting extends BooleanSetting {

    public static final String KEY = "update.periodic.check.enabled";

    public UpdatePeriodicCheckEnabledSetting() {
        super(KEY, true);
    }
}
