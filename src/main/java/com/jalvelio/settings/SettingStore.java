package com.jalvelio.settings;

/**
 * Persists setting values.
 */
public abstract class SettingStore {

    /**
     * Read the setting value from the store.
     *
     * @param setting Setting
     * @return Value
     */
    protected abstract Object getValue(Setting setting);

    /**
     * Write the setting value to the store.
     *
     * @param setting Setting
     * @param value   Value
     */
    protected abstract void setValue(Setting setting, Object value);

    /**
     * Clear the setting value from the store.
     *
     * @param setting Setting
     */
    protected abstract void reset(Setting setting);

    /**
     * Whether the user's profile fixes the setting's value; a store without a profile says no.
     *
     * @param setting Setting
     * @return true where the profile sets it
     */
    protected boolean isProfiled(Setting setting) {
        return false;
    }

}
