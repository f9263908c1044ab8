package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether a restore writes to the files' original location.
 */
@Component
public class RestoreOriginalLocationSetting extends BooleanSetting {

    public static final String KEY = "restore.original.location";

    public RestoreOriginalLocationSetting() {
        super(KEY, false);
    }
}
