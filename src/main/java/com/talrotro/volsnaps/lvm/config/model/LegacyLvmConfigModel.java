/*
 * Immutable Jackson-bound holder for the four properties of the legacy LVM configuration JSON,
 * exposed through getters and toString.
 */
package com.talrotro.volsnaps.lvm.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyLvmConfigModel {
    private final int version;
    private final boolean enabled;
    private final int sizePercent;
    private final String mountPath;

    /**
     * Jackson builds the object through this constructor, mapping each named JSON property to its
     * field; a missing primitive gets 0 or false unless the mapper is set to fail instead.
     */
    @JsonCreator
    public LegacyLvmConfigModel(
        @JsonProperty("version") int version,
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("sizePercent") int sizePercent,
        @JsonProperty("mountPath") String mountPath
    ) {
        this.version = version;
        this.enabled = enabled;
        this.sizePercent = sizePercent;
        this.mountPath = mountPath;
    }

    public int getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSizePercent() {
        return sizePercent;
    }

    public String getMountPath() {
        return mountPath;
    }

    @Override
    public String toString() {
        return "LegacyLvmConfigModel{" +
            "version=" + version +
            ", enabled=" + enabled +
            ", sizePercent=" + sizePercent +
            ", mountPath='" + mountPath + '\'' +
            '}';
    }
}
