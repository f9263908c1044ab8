/*
 * Registers as a Spring component an enum setting under KEY that holds a PatchOpenFilesMode and
 * defaults to its DEFAULT constant.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.shared.backup.PatchOpenFilesMode;

import org.springframework.stereotype.Component;

@Component
public class BackupPatchOpenFilesSetting extends EnumSetting<PatchOpenFilesMode> {

    public static final String KEY = "backup.patch.open.files";

    public BackupPatchOpenFilesSetting() {
        super(KEY, PatchOpenFilesMode.DEFAULT);
    }
}
