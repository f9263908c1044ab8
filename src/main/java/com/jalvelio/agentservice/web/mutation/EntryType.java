/*
 * Gives each entry kind a lowercase text name, which toString returns, and finds a kind from that
 * name ignoring case.
 */
package com.jalvelio.agentservice.web.mutation;

import java.util.Arrays;
import java.util.Optional;

public enum EntryType {
    NODE("node"),
    ITEM("item");

    private String name;

    EntryType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Names match ignoring case. An unknown or null name throws IllegalArgumentException.
     */
    public static EntryType fromString(final String name) {
        final Optional<EntryType> match = Arrays.stream(EntryType.values())
                .filter(entry -> entry.getName().equalsIgnoreCase(name))
                .findFirst();
        return match.orElseThrow(() -> new IllegalArgumentException("unrecognized entry type: " + name));
    }

    /**
     * Overridden so text output gives "node" or "item" rather than NODE or ITEM, which fromString
     * reads back.
     */
    @Override
    public String toString() {
        return name;
    }
}
