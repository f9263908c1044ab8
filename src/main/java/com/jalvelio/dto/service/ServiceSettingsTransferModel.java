/*
 * Holds a service's display name, name and memory setting as an immutable value that Jackson
 * builds through the annotated constructor; equals, hashCode and toString cover all three fields.
 */
package com.jalvelio.dto.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ServiceSettingsTransferModel {
    private final String displayName;
    private final String name;
    /**
     * A primitive int, so it is never null, and no range check is made: zero and negative numbers
     * are stored as given.
     */
    private final int memory;

    @JsonCreator
    public ServiceSettingsTransferModel(@JsonProperty("displayName") String displayName,
                                        @JsonProperty("name") String name,
                                        @JsonProperty("memory") int memory) {
        this.displayName = displayName;
        this.name = name;
        this.memory = memory;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public int getMemory() {
        return memory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceSettingsTransferModel that = (ServiceSettingsTransferModel) o;
        // Objects.equals boxes memory to an Integer, which for ints matches ==, so 512 equals 512.
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(name, that.name) &&
                Objects.equals(memory, that.memory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, name, memory);
    }

    @Override
    public String toString() {
        return "ServiceSettingsTransferModel{" +
                "displayName=" + displayName +
                ", name=" + name +
                ", memory=" + memory +
                '}';
    }
}
