package com.jalvelio.cloud;

/**
 * The Java virtual machine the agent runs in, as told to the platform in the user agent.
 */
public class VmInfo {
    public static final VmInfo INFO = new VmInfo(System.getProperty("java.vm.name"), System.getProperty("java.version"));

    private final String name;
    private final String version;

    private VmInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
