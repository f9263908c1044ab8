/*
 * Maps the action string of a mutation command to REMEMBER or FORGET by a lower-case name that
 * ignores case, and prints that name from toString.
 */
package com.jalvelio.agentservice.web.mutation;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum MutationType {
    REMEMBER("remember"),
    FORGET("forget");

    private String name;

    MutationType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name throws NullPointerException rather than IllegalArgumentException; "FORGET"
     * matches FORGET, and no match throws IllegalArgumentException.
     */
    public static MutationType fromString(final String name) {
        Objects.requireNonNull(name, "name");
        final Optional<MutationType> match = Arrays.stream(MutationType.values())
                .filter(entry -> entry.getName().equalsIgnoreCase(name))
                .findFirst();
        if (match.isPresent()) {
            return match.get();
        } else {
            throw new IllegalArgumentException("unrecognized mutation type: " + name);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
