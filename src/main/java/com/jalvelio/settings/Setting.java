package com.jalvelio.settings;

/**
 * Represents a setting, a piece of data that can be persisted to a
 * {@link SettingStore}.
 */
public interface Setting {

    /**
     * Gets the key used to identify the setting.
     *
     * @return Key
     */
    String getKey();

    /**
     * Clear the setting value, resetting it to the default value.
     *
     * @param settingStore Setting store
     */
    void reset(SettingStore settingStore);

    /**
     * Accept a setting visitor.
     *
     * @param visitor Setting visitor
     */
    void accept(SettingVisitor visitor);

    /**
     * Whether the user's profile fixes this setting's value in the store.
     *
     * @param settingStore Setting store
     * @return true where the profile sets it
     */
    default boolean isProfiled(SettingStore settingStore) {
        return settingStore.isProfiled(this);
    }
}
