/*
 * Spring component for an integer setting stored under update.required.diskspace; the default of
 * 500 is counted in megabytes.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Space in megabytes.
 */
@Component
public class UpdateRequiredDiskspaceSetting extends IntegerSetting {

    public static final String KEY = "update.required.diskspace";

    public UpdateRequiredDiskspaceSetting() {
        super(KEY, 500);
    }
}
