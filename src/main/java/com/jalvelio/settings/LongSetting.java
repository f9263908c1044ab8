package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * A {@link Setting} that holds a {@link java.lang.Long}.
 */
public class LongSetting implements Setting {

    /**
     * A function that supplies default values.
     */
    public interface DefaultSupplier {
        long get();
    }

    /**
     * Returns the same value on every call, so this setting's default never changes.
     */
    private static class ConstantDefaultSupplier implements DefaultSupplier {

        private final long defaultValue;

        public ConstantDefaultSupplier(long defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public long get() {
            return defaultValue;
        }
    }


    //-------------------------------------------------------------------------

    private final String key;
    private final DefaultSupplier defaultSupplier;


    public LongSetting(String key, long defaultValue) {
        this(key, new ConstantDefaultSupplier(defaultValue));
    }

    /**
     * The supplier is called on every getDefault and every unset read, not once here, so a
     * changing supplier gives changing defaults.
     */
    public LongSetting(String key, DefaultSupplier defaultSupplier) {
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
    public long getDefault() {
        return defaultSupplier.get();
    }

    /**
     * Read the setting value from a {@link SettingStore}, returning the
     * default value if unset.
     *
     * @param settingStore Setting store
     * @return Value
     */
    public long getValue(SettingStore settingStore) {
        Long value = (Long)settingStore.getValue(this);
        // A null from the store means unset, so the supplier is consulted; the cast throws if the
        // store returns a non-Long for this setting.
        return (value == null) ? defaultSupplier.get() : value;
    }

    /**
     * Write the setting value to a {@link SettingStore}.
     *
     * @param settingStore Setting store
     * @param value        Value
     */
    public void setValue(SettingStore settingStore, long value) {
        // The primitive is boxed to a Long, so the store never receives null from here.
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
