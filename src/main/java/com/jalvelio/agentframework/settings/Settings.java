package com.jalvelio.agentframework.settings;

/** Read-only settings accessor, for convenience defines methods for types String, int, long and boolean */
public interface Settings
{
	/**
	 * Keyed by the UserSetting enum rather than by strings.
	 */
	boolean getBoolean(UserSetting uid);

	String getString(UserSetting uid);

	int getInt(UserSetting uid);

	long getLong(UserSetting uid);
}
