package com.talrotro.telemetry;

/**
 * The type recorded on remote dependency telemetry.
 */
public enum RemoteDependencyType {
    /** An HTTP service of our own, such as the DataStore agent. */
    SERVICE("Http");

    private final String value;

    RemoteDependencyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
