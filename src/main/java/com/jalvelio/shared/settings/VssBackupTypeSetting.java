/*
 * Spring component for a string setting stored under vss.backup.type, whose default is the text
 * FULL.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class VssBackupTypeSetting extends StringSetting {

    public static final String KEY = "vss.backup.type";

    public VssBackupTypeSetting() {
        super(KEY, "FULL");
    }
}
