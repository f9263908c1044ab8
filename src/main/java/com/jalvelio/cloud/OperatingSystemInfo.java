package com.jalvelio.cloud;

/**
 * The operating system the agent runs on, as told to the platform in the user agent.
 */
public class OperatingSystemInfo {
    private final String name;
    private final String version;
    private final String architecture;
    private final String info;

    public OperatingSystemInfo(String name, String version, String architecture, String info) {
        this.name = name;
        this.version = version;
        this.architecture = architecture;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getArchitecture() {
        return architecture;
    }

    /**
     * Further description of the system; may be null.
     */
    public String getInfo() {
        return info;
    }
}
