/*
 * Provides the current user settings and saves or resets them.
 */
package com.jalvelio.agentframework.settings;

import java.io.IOException;

public interface UserSettingsManager
{
	UserSettings getUserSettings();

	void saveUserSettings() throws IOException;

	void reset();
}
