package com.jalvelio.common.system;

/**
 * What the agent knows of the operating system it runs on.
 */
public final class OsInfo {

    private final String name;
    private final OsVariant osVariant;
    private final OsVersion osVersion;
    private final String description;
    private final String arch;

    public OsInfo(String name, OsVariant osVariant, OsVersion osVersion, String description, String arch) {
        this.name = name;
        this.osVariant = osVariant;
        this.osVersion = osVersion;
        this.description = description;
        this.arch = arch;
    }

    /** The system's family, e.g. "linux". */
    public String getName() {
        return name;
    }

    public OsVariant getOsVariant() {
        return osVariant;
    }

    public OsVersion getOsVersion() {
        return osVersion;
    }

    /** A readable name with the version, e.g. "Ubuntu 20.04.6 LTS". */
    public String getDescription() {
        return description;
    }

    public String getArch() {
        return arch;
    }

    @Override
    public String toString() {
        return "OsInfo{" + name + ", " + osVariant + ", " + osVersion + ", " + description + ", " + arch + '}';
    }
}
