/*
 * Registers the logs path setting under the LOG_DIR user setting key, with a default computed by a
 * supplier from the file registered for "logsdir".
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.service.locations.LogsPathSetting;

import org.springframework.stereotype.Component;

@Component
class LegacyLogsPathSetting extends LogsPathSetting {
    public LegacyLogsPathSetting() {
        super(UserSetting.LOG_DIR.getKey(), () -> Files.getFileForKey("logsdir").getAbsolutePath());
    }
}
