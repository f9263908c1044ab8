/*
 * Holds the service's display name, internal name and memory size, and converts them to and from
 * Properties under three fixed keys. The public constructor rejects null or blank names and trims
 * them. The package-private Properties constructor, which ServiceSettingsService uses, takes the
 * stored values as they are: missing names become empty strings, and a missing or non-numeric
 * memory value becomes 512. asProperties writes the same three keys back.
 */
package com.jalvelio.agentservice.service;

import com.google.common.base.Preconditions;

import java.util.Properties;

public class ServiceSettingsModel {
    private static final String DISPLAY_NAME_KEY = "service.displayname";
    private static final String NAME_KEY = "service.name";
    private static final String MEMORY_KEY = "memory";
    private static final int DEFAULT_MEMORY = 512;
    private String displayName;
    private String name;
    private int memory;

    public ServiceSettingsModel(String displayName, String name, int memory) {
        Preconditions.checkNotNull(displayName, "displayName must not be null");
        // The trim makes whitespace-only names fail, so "  " is rejected while " Agent " is stored
        // as "Agent"; memory is not range-checked.
        Preconditions.checkArgument(!displayName.trim().isEmpty(), "displayName must not be empty");
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkArgument(!name.trim().isEmpty(), "name must not be empty");
        this.displayName = displayName.trim();
        this.name = name.trim();
        this.memory = memory;
    }

    ServiceSettingsModel(Properties properties) {
        this.displayName = properties.getProperty(DISPLAY_NAME_KEY, "");
        this.name = properties.getProperty(NAME_KEY, "");
        try {
            // getProperty returns null for a missing key, and Integer.parseInt(null) throws
            // NumberFormatException, so both a missing value and "abc" fall back to 512.
            this.memory = Integer.parseInt(properties.getProperty(MEMORY_KEY));
        } catch (NumberFormatException ex) {
            this.memory = DEFAULT_MEMORY;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the constructor, this neither trims the name nor rejects a whitespace-only one.
     */
    public void setName(String name) {
        Preconditions.checkNotNull(name);
        Preconditions.checkArgument(!name.isEmpty());
        this.name = name;
    }

    public int getMemory() {
        return memory;
    }

    Properties asProperties() {
        Properties props = new Properties();
        props.setProperty(DISPLAY_NAME_KEY, displayName);
        props.setProperty(NAME_KEY, name);
        props.setProperty(MEMORY_KEY, Integer.toString(memory));
        return props;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceSettingsModel that = (ServiceSettingsModel) o;

        // Equality compares all three fields, and hashCode combines the same three, so equal
        // models hash equally.
        if (memory != that.memory) return false;
        if (!displayName.equals(that.displayName)) return false;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = displayName.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + memory;
        return result;
    }

    @Override
    public String toString() {
        // Memory is printed with an MB suffix, for example memory=512MB.
        return "ServiceSettingsTransferModel{" +
                "displayName='" + displayName + '\'' +
                ", name='" + name + '\'' +
                ", memory=" + memory +
                "MB}";
    }
}
