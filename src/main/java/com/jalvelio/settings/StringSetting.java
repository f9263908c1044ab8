package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * A {@link Setting} that holds a string.
 */
public class StringSetting implements Setting {

    /**
     * A function that supplies default values.
     */
    public interface DefaultSupplier {
        String get();
    }

    private static class ConstantDefaultSupplier implements DefaultSupplier {

        private final String defaultValue;

        public ConstantDefaultSupplier(String defaultValue) {
            // Rejecting null here means a setting built with a constant default never reads as
            // null.
            Preconditions.checkNotNull(defaultValue, "defaultValue");
            this.defaultValue = defaultValue;
        }

        @Override
        public String get() {
            return defaultValue;
        }
    }


    //-------------------------------------------------------------------------

    private final String key;
    private final DefaultSupplier defaultSupplier;


    public StringSetting(String key, String defaultValue) {
        this(key, new ConstantDefaultSupplier(defaultValue));
    }

    /**
     * A custom supplier may return null; nothing here checks it, and it is called on each unset
     * read.
     */
    public StringSetting(String key, DefaultSupplier defaultSupplier) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(defaultSupplier, "defaultSupplier");

        this.key = key;
        this.defaultSupplier = defaultSupplier;
    }


    @Override
    public String getKey() {
        return key;
    }


    /**
     * Gets the default value when the setting value is not set.
     *
     * @return Default value
     */
    public String getDefault() {
        return defaultSupplier.get();
    }

    /**
     * Read the setting value from a {@link SettingStore}, returning the
     * default value if unset.
     *
     * @param settingStore Setting store
     * @return Value
     */
    public String getValue(SettingStore settingStore) {
        String value = (String)settingStore.getValue(this);
        // A null from the store means unset; the cast throws if the store returns a non-String for
        // this setting.
        return (value == null) ? defaultSupplier.get() : value;
    }

    /**
     * Write the setting value to a {@link SettingStore}.
     *
     * @param settingStore Setting store
     * @param value        Value
     */
    public void setValue(SettingStore settingStore, String value) {
        // MapSettingStore rejects a null value, so clearing goes through reset instead.
        settingStore.setValue(this, value);
    }

    @Override
    public void reset(SettingStore settingStore) {
        settingStore.reset(this);
    }

    @Override
    public void accept(SettingVisitor visitor) {
        visitor.visit(this);
    }
}
