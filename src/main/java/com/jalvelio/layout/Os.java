/*
 * Holds the recorded operating system as five nullable strings, built either from JSON or from the
 * running system's info. Equality and hashing compare all five fields, allowing nulls. The text
 * form prefers the description.
 */
package com.jalvelio.layout;

import com.jalvelio.common.system.OsInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The operating system a backup was made on, as recorded in the layout detail.
 */
public final class Os {
    private final String name;
    private final String variant;
    private final String version;
    private final String description;
    private final String arch;

    /**
     * Jackson builds instances through this constructor, matching each argument to the JSON
     * property of the same name.
     */
    @JsonCreator
    public Os(@JsonProperty("name") String name, @JsonProperty("variant") String variant,
              @JsonProperty("version") String version, @JsonProperty("description") String description,
              @JsonProperty("arch") String arch) {
        this.name = name;
        this.variant = variant;
        this.version = version;
        this.description = description;
        this.arch = arch;
    }

    /**
     * Variant and version are converted to strings, and each stays null when the info gives none.
     */
    public static Os from(OsInfo info) {
        return new Os(info.getName(), info.getOsVariant() == null ? null : info.getOsVariant().name(),
                info.getOsVersion() == null ? null : info.getOsVersion().getVersion(), info.getDescription(), info.getArch());
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getArch() {
        return arch;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Os)) {
            return false;
        }
        Os other = (Os) o;
        return Objects.equals(name, other.name) && Objects.equals(variant, other.variant)
                && Objects.equals(version, other.version) && Objects.equals(description, other.description)
                && Objects.equals(arch, other.arch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, variant, version, description, arch);
    }

    @Override
    public String toString() {
        // Without a description, the text is the name, a space and the version, and a missing part
        // prints as the word null.
        return description != null ? description : name + " " + version;
    }
}
