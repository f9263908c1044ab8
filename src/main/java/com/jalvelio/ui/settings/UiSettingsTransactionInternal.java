/*
 * Keeps a local copy of the settings and the profile, and resolves each read from the profile
 * first, then the local values, then the defaults. Writes touch only the local map. commit
 * compares that map with a snapshot of what was last sent and passes only the differences to
 * UiSettingsInternal.patch, using null for removed keys.
 */
package com.jalvelio.ui.settings;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

class UiSettingsTransactionInternal {
    private final Map<String, String> current;
    private final Map<String, String> profile;

    private final UiSettingsInternal settings;
    private final UiSettingsDefaults defaults;

    /**
     * Snapshot of current taken at construction and again after each successful patch; commit
     * compares against it.
     */
    private final Map<String, String> lastCommit;

    UiSettingsTransactionInternal(Map<String, String> initial, Map<String, String> profile,
                                  UiSettingsInternal settings, UiSettingsDefaults defaults) {
        this.current = initial;
        this.profile = profile;

        this.settings = settings;
        this.defaults = defaults;

        lastCommit = Maps.newHashMap(current);
    }

    /**
     * For example, profile {a=true} and current {a=false} make getBoolean("a") return true. A key
     * held in current with a null value falls through to the defaults, which throw for an unknown
     * name.
     */
    private <T> T lookup(String name, Function<String, T> transformer) {
        String profileValue = profile.get(name);

        if (null != profileValue) {
            return transformer.apply(profileValue);
        }

        String value = current.get(name);

        if (null == value) {
            return transformer.apply(defaults.getString(name));
        }

        return transformer.apply(value);
    }

    public boolean getBoolean(String name) {
        return lookup(name, Boolean::parseBoolean);
    }

    public int getInteger(String name) {
        return lookup(name, Integer::parseInt);
    }

    public String getString(String name) {
        return lookup(name, x -> x);
    }

    public void setBoolean(String name, Boolean value) {
        // A null is stored as a null entry rather than removed, so the key still counts as present
        // at commit.
        current.put(name, value == null ? null : Boolean.toString(value));
    }

    public void setInteger(String name, Integer value) {
        current.put(name, value == null ? null : Integer.toString(value));
    }

    public void setString(String name, String value) {
        current.put(name, value);
    }

    public Map<String, String> getAll() {
        return Maps.newHashMap(current);
    }

    public boolean isProfiled(String name) {
        return profile.containsKey(name);
    }

    /**
     * Clears and refills the profile map given to the constructor, so that map must be mutable.
     */
    public void reload() {
        Map<String, String> profile = settings.getProfile();
        this.profile.clear();
        this.profile.putAll(profile);
    }

    public void commit() {
        HashMap<String, String> patch = Maps.newHashMap();

        for (Map.Entry<String, String> entry : current.entrySet()) {
            String name = entry.getKey();

            if (profile.containsKey(name)) {
                continue; // do not record an update for the profile info
            }

            if (!lastCommit.containsKey(name)) {
                patch.put(name, entry.getValue());

                continue;
            }

            String oldValue = lastCommit.get(name);
            String newValue = entry.getValue();

            // For example, lastCommit {x=1} and current {x=2, y=3} produce the patch {x=2, y=3}.
            if (!Objects.equals(oldValue, newValue)) {
                patch.put(name, entry.getValue());
            }
        }

        for (String name : lastCommit.keySet()) {
            if (profile.containsKey(name) || current.containsKey(name)) {
                continue;
            }

            // A key that was sent before but is now absent from both current and profile is sent
            // as null.
            patch.put(name, null);
        }

        // An empty patch makes no request and leaves lastCommit unchanged.
        if (patch.isEmpty()) {
            return;
        }

        settings.patch(patch);

        // This runs only after patch returns. If patch throws, the next commit sends the same
        // changes again.
        lastCommit.clear();
        lastCommit.putAll(current);
    }
}
