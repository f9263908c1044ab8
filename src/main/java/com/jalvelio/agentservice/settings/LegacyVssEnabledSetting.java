/*
 * Spring component that binds the VSS-enabled setting to the BACKUP_ENABLE_VSS user-setting key,
 * with a supplier that always yields true.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.service.vss.VssEnabledSetting;

import org.springframework.stereotype.Component;

/**
 * Legacy VSS Enabled Setting.
 *
 */
@Component
class LegacyVssEnabledSetting extends VssEnabledSetting
{
	LegacyVssEnabledSetting()
	{
		super( UserSetting.BACKUP_ENABLE_VSS.getKey(), () -> true );
	}
}
