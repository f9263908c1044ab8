/*
 * Boolean setting, registered as a Spring component, that switches the post-backup contingency
 * plan on or off and defaults to true.
 */
package com.jalvelio.agentservice.backup.post;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class ContingencyBackupPlanSetting extends BooleanSetting {

    private static final String KEY = "contingency.backup.plan.enabled";
    private static final boolean DEFAULT = true;

    public ContingencyBackupPlanSetting() {
        super(KEY, DEFAULT);
    }
}
