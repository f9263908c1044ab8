/*
 * Registers as a Spring component a boolean setting stored under KEY, with false as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class AllowDangerousWorkspaceRestoresSetting extends BooleanSetting {

    public static final String KEY = "restore.workspace.allow.dangerous";

    public AllowDangerousWorkspaceRestoresSetting() {
        super(KEY, false);
    }
}
