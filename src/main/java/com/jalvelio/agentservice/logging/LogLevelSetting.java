package com.jalvelio.agentservice.logging;

import com.jalvelio.settings.SettingStore;

/**
 * Provides the log level configured in a setting store.
 */
public interface LogLevelSetting {

	/**
	 * Returns the log level stored in the given settings.
	 * 
	 * @param accountSettings
	 */
	public LogLevel getValue(SettingStore accountSettings);
}
