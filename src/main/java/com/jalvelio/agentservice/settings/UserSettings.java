package com.jalvelio.agentservice.settings;

import java.io.IOException;
import java.util.Map;

/**
 * The UserSettings interface is able to get and set integers, longs, Strings and booleans.
 * The settings can be saved.
 */
interface UserSettings extends Map<String, Object> {
  /**
   * Replaces the whole profiled set rather than merging. UserSettingsServiceImpl treats null as
   * empty and saves at once.
   */
  void assignProfiledSettings(Map<String, Object> settings);

  boolean getBoolean(String key, boolean defValue);

  int getInt(String key, int defValue);

  long getLong(String key, long defValue);

  String getString(String key);

  String getString(String key, String defValue);

  boolean isProfiled(String key);

  int parse(String key);

  void save() throws IOException;

  void setBoolean(String key, boolean value);

  void setInt(String key, int value);

  void setLong(String key, long value);

  /**
   * In UserSettingsServiceImpl, passing false also clears the profiled settings.
   */
  void setProfilingUsed(boolean isUsed);

  void setString(String key, String value);

  @Override
  String toString();
}
