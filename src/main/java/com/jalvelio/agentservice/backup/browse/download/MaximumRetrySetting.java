/*
 * Spring component giving the backup maximum-retry user setting to the connection retry-count
 * setting base, together with the value 10.
 */
package com.jalvelio.agentservice.backup.browse.download;

import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class MaximumRetrySetting extends ConnectionRetryCountSetting {

    public MaximumRetrySetting() {
        super(UserSetting.BACKUP_MAX_RETRY.getKey(), 10);
    }
}
