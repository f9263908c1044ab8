/*
 * Reads and writes one enum-valued setting in a SettingStore under a fixed key, falling back to a
 * non-null default. reset and accept pass straight to the store and the visitor.
 */
package com.jalvelio.settings;

import com.google.common.base.Preconditions;

/**
 * A setting whose value is a constant of an enum. Stores may hold the constant or its name; an
 * unknown name reads as the default.
 */
public class EnumSetting<E extends Enum<E>> implements Setting {

    private final String key;
    private final E defaultValue;

    public EnumSetting(String key, E defaultValue) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    public E getDefault() {
        return defaultValue;
    }

    public E getValue(SettingStore settingStore) {
        Object value = settingStore.getValue(this);
        // The enum class is taken from the default because the type parameter is erased at
        // runtime.
        Class<E> type = defaultValue.getDeclaringClass();
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof String) {
            try {
                // The name must match exactly, case included: for BackupOnStartupMode, "ONCE"
                // gives ONCE, while "once" throws and yields the default.
                return Enum.valueOf(type, (String) value);
            } catch (IllegalArgumentException ex) {
                return defaultValue;
            }
        }
        // A missing (null) value, or any type other than the enum or a String, also yields the
        // default.
        return defaultValue;
    }

    public void setValue(SettingStore settingStore, E value) {
        Preconditions.checkNotNull(value, "value");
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
