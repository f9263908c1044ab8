/*
 * A settings map loaded from a user property store, plus a separate map of profiled values from a
 * profiled store. The settings map is a SupersedableProperties built over the profiled map and
 * switched on or off with setEnabled. Every map call reaches it through delegate(), and writes
 * also stamp lastModificationTime. refresh reloads both maps and sets the switch from
 * profiling.on, which counts as true when absent. Settings can also move to and from "key=value"
 * text via toString and parse, and can be copied onto an object's fields by reflection.
 */
package com.jalvelio.agentservice.factory;

import com.jalvelio.agentframework.settings.InjectionException;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.settings.SupersedableProperties;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.type.Cast;
import com.google.common.collect.ForwardingMap;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The framework's {@link UserSettings} over the user property store, whose values the profiled
 * store overrules while profiling is on. Saving writes both stores back.
 */
public class UserSettingsImpl extends ForwardingMap<String, Object> implements UserSettings {

    /**
     * Switches the profiled values on or off; isProfilingUsed treats an absent key as true.
     */
    static final String PROFILING_ON_BOOL = "profiling.on";
    /**
     * Pseudo-key that toString writes to list the profiled keys; parse skips it, so it never
     * becomes a stored setting.
     */
    private static final String ALL_PROFILED_SETTINGS = "internal.all.profiled.settings";

    private final PropertyStore userStore;
    private final PropertyStore profiledStore;
    /**
     * Handed to settings at construction; refresh, assignProfiledSettings and setProfilingUsed
     * change this map in place and never replace it.
     */
    private final Map<String, Object> profiled = new HashMap<>();
    private final SupersedableProperties settings = new SupersedableProperties(profiled, null);
    /**
     * Epoch milliseconds of the last change through put, set or assignProfiledSettings; zero until
     * the first one, and refresh does not reset it.
     */
    private long lastModificationTime;

    public UserSettingsImpl(PropertyStore userStore, PropertyStore profiledStore) {
        this.userStore = userStore;
        this.profiledStore = profiledStore;
        // Loads at once; for a clone's null stores this only empties both maps.
        refresh();
    }

    @Override
    protected Map<String, Object> delegate() {
        return settings;
    }

    /** Reads both stores again; unsaved changes are dropped. */
    @Override
    public synchronized void refresh() {
        // Both maps are emptied before loading, so keys removed from a store do not linger.
        settings.clear();
        profiled.clear();
        if (userStore != null) {
            SupersedableProperties.load(settings, userStore);
        }
        if (profiledStore != null) {
            SupersedableProperties.load(profiled, profiledStore);
        }
        // Set after both loads, so the loaded profiling.on value decides; absent means enabled.
        settings.setEnabled(isProfilingUsed());
    }

    @Override
    public Object put(String key, Object value) {
        // Stamps the time even when the value does not change.
        lastModificationTime = System.currentTimeMillis();
        return settings.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        // Routing each entry through put stamps the time; an empty map changes nothing.
        map.forEach(this::put);
    }

    @Override
    public synchronized void save() throws IOException {
        if (userStore == null) {
            // Only a clone is built with a null user store.
            throw new IOException("A cloned settings container has no store to be saved to");
        }
        try {
            // The user store is written first, so if it fails the profiled store is left as it
            // was.
            settings.store(userStore);
            if (profiledStore != null) {
                // While profiling is off, the profiled store is written with an empty map,
                // clearing it.
                SupersedableProperties.store(isProfilingUsed() ? profiled : Collections.emptyMap(), profiledStore);
            }
        } catch (java.io.UncheckedIOException e) {
            // Unwrapped so that callers see the checked IOException the method declares.
            throw e.getCause();
        }
    }

    @Override
    public <T> T inject(Class<T> objectOfType) throws InjectionException {
        try {
            // Needs a no-argument constructor that can be called from here; otherwise the
            // reflective failure becomes an InjectionException.
            T result = objectOfType.getDeclaredConstructor().newInstance();
            inject(result);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new InjectionException("Cannot create " + objectOfType.getName(), e);
        }
    }

    /** Sets each field whose name (camel case or with '_') names a {@link UserSetting}. */
    @Override
    public void inject(Object objectWithFields) throws InjectionException {
        // Walks from the runtime class up to Object, so inherited fields are set too.
        for (Class<?> c = objectWithFields.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped. The regex only puts '_' before an upper-case letter
                // that follows a lower-case letter or digit, so backupInterval becomes
                // backup_Interval with its case kept, and whether it matches depends on
                // UserSetting.valueOfKey.
                UserSetting setting = Modifier.isStatic(field.getModifiers()) ? null
                    : getOption(field.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2"));
                if (setting != null) {
                    try {
                        field.setAccessible(true);
                        // Primitive types are wrapped, int to Integer, before the lookup. A null
                        // value set into a primitive field throws IllegalArgumentException, which
                        // is caught below and reported as InjectionException.
                        field.set(objectWithFields, get(setting, Primitives.wrap(field.getType())));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        throw new InjectionException("Cannot inject " + setting.getKey() + " into " + field, e);
                    }
                }
            }
        }
    }

    @Override
    public void assignProfiledSettings(String fromString) {
        Map<String, Object> parsed = new LinkedHashMap<>();
        // Lines end in \n or \r\n. Lines with no '=' or with '=' first are skipped, as are lines
        // starting with '#' after trimming. " a = 1 " gives a mapped to "1", and a later duplicate
        // key replaces the value but keeps the first position.
        for (String line : fromString == null ? new String[0] : fromString.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.trim().startsWith("#")) {
                parsed.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        assignProfiledSettings(parsed);
    }

    @Override
    public synchronized void assignProfiledSettings(Map<String, Object> parseprofSettings) {
        // Replaces the whole profiled map, and null clears it; the enabled switch is left
        // unchanged.
        profiled.clear();
        if (parseprofSettings != null) {
            profiled.putAll(parseprofSettings);
        }
        lastModificationTime = System.currentTimeMillis();
    }

    @Override
    public UserSettings cloneSettings() {
        return cloneSettings(Collections.emptyMap());
    }

    /** The clone is detached: it has no stores, so saving it fails. */
    @Override
    public synchronized UserSettings cloneSettings(Map<String, Object> additionalSettings) {
        // Built with null stores, so the constructor's refresh just empties the new maps.
        UserSettingsImpl clone = new UserSettingsImpl(null, null);
        clone.profiled.putAll(profiled);
        clone.settings.putAll(settings);
        // The switch is copied from this instance rather than reread from the clone's own
        // profiling.on value.
        clone.settings.setEnabled(isProfilingUsed());
        // Added through put, so only a non-empty map stamps the clone's time; otherwise it stays
        // zero.
        clone.putAll(additionalSettings);
        return clone;
    }

    @Override
    public <T> T get(UserSetting setting, Class<T> asClass) {
        return setting.getValue(this, asClass);
    }

    @Override
    public <T> T get(String uid, Class<T> asClass) {
        UserSetting setting = getOption(uid);
        // A uid that names no UserSetting falls back to casting the raw map value.
        return setting != null ? setting.getValue(this, asClass) : Cast.cast(get(uid), asClass);
    }

    @Override
    public <T> T get(String uid, Class<T> asType, T defaultValue) {
        Object value = get(uid);
        // Null, empty or whitespace-only values give the default, so a stored "  " makes getInt
        // return defaultValue; a cast that yields null also gives the default.
        T result = value == null || value.toString().trim().isEmpty() ? null : Cast.cast(value, asType);
        return result != null ? result : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    @Override
    public synchronized Map<String, Object> getCopyOfAllSettings() {
        Map<String, Object> result = new HashMap<>(settings);
        if (settings.isEnabled()) {
            // While enabled, each profiled key is read again through settings.get, so the copy
            // holds whatever value settings reports for that key.
            profiled.forEach((key, value) -> result.put(key, settings.get(key)));
        }
        return result;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue, int min, int max) {
        // Clamps into [min, max]: with min 1 and max 10, a stored 50 gives 10. If min exceeds max,
        // the result is always min.
        return Math.max(min, Math.min(max, getInt(key, defaultValue)));
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return get(key, Long.class, defaultValue);
    }

    @Override
    @Deprecated
    public Properties getProperties() {
        Properties result = new Properties();
        // Only the settings map's keys are copied, each value formatted as text.
        settings.keySet().forEach(key -> result.setProperty(key, Cast.format(settings.get(key))));
        return result;
    }

    @Override
    public String getString(String key) {
        return get(key, String.class, "");
    }

    @Override
    public Date getDate(String key) {
        String value = get(key, String.class, null);
        // Dates are stored as epoch-millisecond text; a non-numeric value throws
        // NumberFormatException.
        return value == null ? null : new Date(Long.parseLong(value.trim()));
    }

    @Override
    public String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    @Override
    public boolean isProfiled(String key) {
        return settings.isOverrided(key);
    }

    @Override
    public boolean isProfilingUsed() {
        // An absent key counts as on, matching the default that refresh relies on.
        return Cast.toBoolean(settings.containsKey(PROFILING_ON_BOOL) ? settings.get(PROFILING_ON_BOOL) : Boolean.TRUE);
    }

    @Override
    public long lastModificationTime() {
        return lastModificationTime;
    }

    /** Reads "key=value" lines, as {@link #toString()} writes them, and returns how many were set. */
    @Override
    public synchronized int parse(String string) {
        int result = 0;
        // Uses the same line rules as assignProfiledSettings, but values go into the main map
        // through put as strings.
        for (String line : string == null ? new String[0] : string.split("\r?\n")) {
            int eq = line.indexOf('=');
            String key = eq > 0 && !line.trim().startsWith("#") ? line.substring(0, eq).trim() : "";
            // The pseudo-key is matched ignoring case. Every accepted line is counted, so a
            // repeated key counts twice.
            if (!key.isEmpty() && !key.equalsIgnoreCase(ALL_PROFILED_SETTINGS)) {
                put(key, line.substring(eq + 1).trim());
                result++;
            }
        }
        return result;
    }

    @Override
    public <T> void set(UserSetting key, T value) {
        lastModificationTime = System.currentTimeMillis();
        // Bypasses put but still stamps the time, and lets the setting write its own value into
        // settings.
        key.setValue(settings, value);
    }

    @Override
    public void setObject(String key, Object value) {
        put(key, value);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void setInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        put(key, value);
    }

    @Override
    public synchronized void setProfilingUsed(boolean profiledUsed) {
        // The switch is stored as a setting first, so it is saved with the user store.
        put(PROFILING_ON_BOOL, profiledUsed);
        settings.setEnabled(profiledUsed);
        if (!profiledUsed) {
            // Turning profiling off discards the profiled values, so turning it back on shows none
            // until refresh or assignProfiledSettings.
            profiled.clear();
        }
    }

    @Override
    public void setString(String key, String value) {
        put(key, value);
    }

    @Override
    public synchronized String toString() {
        StringBuilder result = new StringBuilder();
        // Each setting becomes one "key=value" line ending in "\r\n".
        settings.keySet().forEach(key -> result.append(key).append('=').append(Cast.format(settings.get(key))).append("\r\n"));
        // The last line lists the profiled keys in list form, such as [a, b]; parse skips it, so a
        // round trip restores only the settings entries.
        return result.append(ALL_PROFILED_SETTINGS).append('=').append(profiled.keySet()).append("\r\n").toString();
    }

    @Override
    public UserSetting getOption(String key) {
        try {
            // An unknown key gives null instead of an exception, which both inject and get rely
            // on.
            return key == null ? null : UserSetting.valueOfKey(key);
        } catch (UserSetting.UserSettingNotFoundException e) {
            return null;
        }
    }
}
