package com.jalvelio.agentframework.settings;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Used to store and access settings, works like a Map;
 * settings are either always global or profiled
 */
public interface UserSettings extends Map<String, Object>
{
	/** Injects the setting values into an object of the given type */
	<T> T inject(Class<T> objectOfType) throws InjectionException;

	/**
	 * Fills the fields of an existing object instead of creating one of a given type.
	 */
	void inject(Object objectWithFields) throws InjectionException;

	/**
	 * Text form of the profiled settings; the overload below takes them as a map.
	 */
	void assignProfiledSettings(String fromString);

	void assignProfiledSettings(Map<String, Object> parseprofSettings);

	/**
	 * Creates and returns a totally independent clone of this settings container
	 *
	 * @return a totally independent clone of this settings container
	 */
	UserSettings cloneSettings();

	/**
	 * Creates and returns a totally independent clone of this settings container
	 * containing also the additional passed settings
	 *
	 * @return a totally independent clone of this settings container
	 */
	UserSettings cloneSettings(Map<String, Object> additionalSettings);

	/**
	 * Read the value of the setting identified by {@code setting}
	 */
	<T> T get(UserSetting setting, Class<T> asClass);

	/**
	 * Read the value of the setting identified by {@code uid}
	 */
	<T> T get(String uid, Class<T> asClass);

	/**
	 * Read the value of the setting identified by {@code uid}, instead of a fixed defaultvalue the given
	 * defaultvalue will be returned
	 */
	<T> T get(String uid, Class<T> asType, T defaultValue);

	/**
	 * Returns the boolean value for the {@code key}
	 *
	 * @param defaultValue if the value does not exist or can't be parsed into boolean
	 */
	boolean getBoolean(String key, boolean defaultValue);

	Map<String, Object> getCopyOfAllSettings();

	/**
	 * No bounds are applied here; the four-argument overload clamps to min and max.
	 */
	int getInt(String key, int defaultValue);

	/**
	 * Returns the int value for the {@code key}
	 *
	 * @param defaultValue if the value does not exist or can't be parsed into integer
	 * @param min if parseable but lower than min, returns min
	 * @param max if parseable but higher than max, returns max
	 */
	int getInt(String key, int defaultValue, int min, int max);

	/**
	 * Returns the long value for the {@code key}
	 *
	 * @param defaultValue if the value does not exist or can't be parsed into long
	 */
	long getLong(String key, long defaultValue);

	/**
	 * @deprecated only clients still knowing properties files should use this method,
	 *             others please use only {@link #get(UserSetting, Class)}
	 */
	@Deprecated
	Properties getProperties();

	/**
	 * Single-argument form; the two-argument overload supplies a caller default.
	 */
	String getString(String key);

	/**
	 * Create date from configuration long-string
	 *
	 * @param key for the setting to extract, if such a key is not found in the config
	 *            the method will return null
	 * @return the date or null
	 */
	Date getDate(String key);

	String getString(String key, String defaultValue);

	/**
	 * Returns {@code true} if the setting identified by {@code key} is implemented to be profiled
	 */
	boolean isProfiled(String key);

	/** @return {@code true} if profiling is used, {@code false} otherwise */
	boolean isProfilingUsed();

	/**
	 * Returns the moment in time at which the contents of this object were most recently changed
	 *
	 * @return the moment in time at which the contents of this object were most recently changed
	 */
	long lastModificationTime();

	/**
	 * Parses the String and sets the values found
	 */
	int parse(String string);

	/** Persists the settings */
	void save() throws IOException;

	/**
	 * Set the value for setting defined by parameter {@code key}
	 *
	 * @param value instance, can be of simple type like String/int/long/boolean
	 *            or more complex like HourMinute, the parameter's allowed
	 *            type corresponds to the setting's type-definition
	 */
	<T> void set(UserSetting key, T value);

	/**
	 * Untyped setter, for values whose type is known only at runtime.
	 */
	void setObject(String key, Object value);

	void setBoolean(String key, boolean value);

	void setInt(String key, int value);

	void setLong(String key, long value);

	/**
	 * Read back through isProfilingUsed; isProfiled answers for a single key.
	 */
	void setProfilingUsed(boolean profiled);

	void setString(String key, String value);

	@Override
	String toString();

	/**
	 * Returns the UserSetting enum for a settings key according to parameter {@code key}, or the corresponding
	 * scheduler UserSetting enum or {@code null} if no UserSetting exists for the given key
	 */
	UserSetting getOption(String key);

	void refresh();
}
