/*
 * Keeps user settings in a SupersedableProperties map in which profiled values can overrule the
 * user's own, and persists the two layers to separate property stores. The public constructor
 * loads both stores and layers them. It then copies the profile into the base class's
 * profiledSettings and turns overriding on or off from profiling.on, which defaults to true.
 * assignProfiledSettings and setProfilingUsed change the profile layer and save.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserSettingsServiceImpl extends AbstractUserSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserSettingsServiceImpl.class);

  /**
   * Keys in this set are never reported as profiled; every instance shares the same set.
   */
  private static final Set<String> UNPROFILEABLE_SETTINGS = new HashSet<>(5);
  private final PropertyStore userSettingsStore;
  private final PropertyStore profiledSettingsStore;
  private SupersedableProperties properties;

  public UserSettingsServiceImpl(
      PropertyStore userSettingsStore, PropertyStore profiledSettingsStore) {
    this(loadSettings(userSettingsStore), loadSettings(profiledSettingsStore), userSettingsStore,
        profiledSettingsStore);
  }

  private UserSettingsServiceImpl(
      Map<String, Object> userSettings,
      Map<String, Object> profiledSettings,
      PropertyStore userSettingsStore,
      PropertyStore profiledSettingsStore) {
    this(buildMap(userSettings, profiledSettings), userSettingsStore, profiledSettingsStore);
    // Here profiledSettings is the loaded map, while this.profiledSettings is the base class
    // field.
    if (profiledSettings != null) {
      // Copy the profiledSettings to the base class map.
      this.profiledSettings.putAll(profiledSettings);
    }

    // Read only after both layers are in place.
    properties.setEnabled(getBoolean("profiling.on", true));
  }

  private UserSettingsServiceImpl(
      SupersedableProperties userSettings,
      PropertyStore userSettingsStore,
      PropertyStore profiledSettingsStore) {
    super(userSettings);
    properties = userSettings;
    this.userSettingsStore = userSettingsStore;
    this.profiledSettingsStore = profiledSettingsStore;
  }

  private static SupersedableProperties buildMap(
      Map<String, Object> userSettings, Map<String, Object> profiledSettingsX) {
    Map<String, Object> profile = new HashMap<>();
    if (profiledSettingsX != null) {
      profile.putAll(profiledSettingsX);
    }

    SupersedableProperties properties =
        new SupersedableProperties(profile, UNPROFILEABLE_SETTINGS);

    if (userSettings != null) {
      properties.putAll(userSettings);
    } else {
      // A null user map seeds only backup.max_retry, stored as the string "4".
      properties.put("backup.max_retry", "4");
    }

    return properties;
  }

  private static Map<String, Object> loadSettings(PropertyStore propertyStore) {
    Map<String, Object> result = new HashMap<>();
    // Fills a fresh map, so the result is never null, even for an empty store.
    SupersedableProperties.load(result, propertyStore);
    return result;
  }

  @Override
  public synchronized void assignProfiledSettings(Map<String, Object> newProfiledSettings) {
    Map<String, Object> copy = new HashMap<>();
    if (newProfiledSettings != null) {
      copy.putAll(newProfiledSettings);
    }
    properties.setOverrulingProperties(copy);
    profiledSettings.clear();
    profiledSettings.putAll(copy);
    try {
      save();
    } catch (IOException e) {
      LOGGER.error("Could not save profiled settings", e);
    }
  }

  @Override
  public boolean isProfiled(String key) {
    return !UNPROFILEABLE_SETTINGS.contains(key) && properties.isOverrided(key);
  }

  @Override
  public void save() throws IOException {
    properties.store(userSettingsStore);
    // With profiling off, the profiled store is written empty, which clears any profile saved
    // before.
    if (isProfilingUsed()) {
      SupersedableProperties.store(profiledSettings, profiledSettingsStore);
    } else {
      SupersedableProperties.store(Collections.emptyMap(), profiledSettingsStore);
    }
    super.save();
  }

  @Override
  public void setProfilingUsed(boolean profilingUsed) {
    super.setProfilingUsed(profilingUsed);

    properties.setEnabled(profilingUsed);
    if (!profilingUsed) {
      // Turning profiling off also drops the profile and saves, through assignProfiledSettings.
      assignProfiledSettings(null);
    }
  }
}
