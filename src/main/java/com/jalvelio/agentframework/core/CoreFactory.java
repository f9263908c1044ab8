package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.os.OsUtils;

import java.io.IOException;
import java.util.Properties;

/**
 * Place for any straight-forward component that needs to be instantiated
 */
public interface CoreFactory {
  /**
   * @return The user settings
   */
  UserSettings getUserSettings();
  /**
   * saves the user settings.
   */
  void saveUserSettings() throws IOException;
  
  /**
   * @return The product settings
   */
  Properties getAccountSettings();
  /**
   * Saves account settings.
   */
  void saveAccountSettings(Properties settings);
  /**
   * @return Default settings
   */
  AppDefaultsI getDefaults();
  
  /**
   * @return Returns the context.
   */
  RunContextI getContext();

  /**
   * @return Operating system instance.
   */
  OsUtils getOSUtils();
  
}
