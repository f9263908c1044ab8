package com.jalvelio.shared.settings;

import com.jalvelio.agentframework.rez.DefaultPaths;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * The folder a restore offers first, by default the restore folder of the setup.
 */
@Component
public class RestoreDefaultPathSetting extends StringSetting {

    public static final String KEY = "restore.default.path";

    public RestoreDefaultPathSetting() {
        super(KEY, () -> Files.getFileForKey(DefaultPaths.RESTORE_DIR_KEY).getAbsolutePath());
    }
}
