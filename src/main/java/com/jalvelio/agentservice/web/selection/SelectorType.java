/*
 * Maps the wire names of the four selection actions to constants. The lookup ignores case, and
 * toString gives back the wire name.
 */
package com.jalvelio.agentservice.web.selection;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum SelectorType {
    INCLUDE("include"),
    EXCLUDE("exclude"),
    REMOVE("remove"),
    CLEAR("clear");

    private String name;

    SelectorType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching ignores case, so "INCLUDE" and "Include" both give INCLUDE. A null name throws
     * NullPointerException, and an unknown name throws IllegalArgumentException.
     */
    public static SelectorType fromString(final String name) {
        Objects.requireNonNull(name, "name");
        Optional<SelectorType> match = Arrays.stream(SelectorType.values())
                .filter(entry -> entry.getName().equalsIgnoreCase(name))
                .findFirst();
        if (match.isPresent()) {
            return match.get();
        }
        throw new IllegalArgumentException("unrecognized selector type: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
