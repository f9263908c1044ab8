/*
 * Spring component that gives the connection retry delay its own setting type, so BackupDownloader
 * can read it per setting store through getValue.
 */
package com.jalvelio.agentservice.backup.browse.download;

import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class RetryDelaySetting extends ConnectionRetryDelaySetting {

    public RetryDelaySetting() {
        // Bound to the CONNECTION_RETRIES_DELAY setting, with 60000 passed to IntegerSetting.
        super(UserSetting.CONNECTION_RETRIES_DELAY.getKey(), 60000);
    }
}
