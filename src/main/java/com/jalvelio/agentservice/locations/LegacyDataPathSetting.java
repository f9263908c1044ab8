/*
 * Registers the data-directory path setting under the DB_DIR user setting key, with a default
 * computed by a supplier from the file registered for "datadir".
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.service.locations.DataPathSetting;

import org.springframework.stereotype.Component;

@Component
class LegacyDataPathSetting extends DataPathSetting {
    public LegacyDataPathSetting() {
        super(UserSetting.DB_DIR.getKey(), () -> Files.getFileForKey("datadir").getAbsolutePath());
    }
}
