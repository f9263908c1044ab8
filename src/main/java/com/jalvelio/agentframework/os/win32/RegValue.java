package com.jalvelio.agentframework.os.win32;

/**
 * A value read from the Windows registry.
 */
public class RegValue {
    private final String name;
    private final Object value;

    public RegValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The value as text, null when it is missing. */
    public String getStringValue() {
        return value != null ? value.toString() : null;
    }
}
