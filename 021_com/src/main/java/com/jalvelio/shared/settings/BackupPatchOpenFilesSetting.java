package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupPatchOpenFilesSetting extends BooleanSetting {

    public static final String KEY = "backup.patch.open.files";

    public BackupPatchOpenFilesSetting() {
        super(KEY, false);
    }
}
