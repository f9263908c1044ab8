/*
 * Parses the lv_attr text from lvs into the State coded by its fifth character, and keeps the
 * trimmed text for toString. The only way to build an instance is parse.
 */
package com.talrotro.volsnaps.lvm.models;

import com.google.common.base.Preconditions;

/**
 * The lv_attr field of lvs. Its fifth character is the state of the logical volume.
 */
public class LogicalVolumeAttributes {

    public enum State {
        ACTIVE('a'),
        HISTORICAL('h'),
        SUSPENDED('s'),
        INVALID_SNAPSHOT('I'),
        INVALID_SUSPENDED_SNAPSHOT('S'),
        SNAPSHOT_MERGE_FAILED('m'),
        SUSPENDED_SNAPSHOT_MERGE_FAILED('M'),
        MAPPED_DEVICE_WITHOUT_TABLES('d'),
        MAPPED_DEVICE_INACTIVE_TABLE('i'),
        CHECK_NEEDED('c'),
        UNKNOWN('X'),
        INACTIVE('-');

        private final char code;

        State(char code) {
            this.code = code;
        }

        /**
         * A linear search over the codes. Any character without a matching code gives UNKNOWN, the
         * same as 'X'.
         */
        static State of(char code) {
            for (State state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    private static final int STATE_INDEX = 4;

    private final String attributes;
    private final State state;

    private LogicalVolumeAttributes(String attributes, State state) {
        this.attributes = attributes;
        this.state = state;
    }

    public static LogicalVolumeAttributes parse(String attributes) {
        String attr = Preconditions.checkNotNull(attributes, "attributes").trim();
        // After trimming, index 4 must exist; e.g. "-wi-a-----" gives 'a', which is ACTIVE. A
        // shorter or blank value throws IllegalArgumentException, and null throws
        // NullPointerException.
        Preconditions.checkArgument(attr.length() > STATE_INDEX, "Invalid lv_attr '%s'", attr);
        return new LogicalVolumeAttributes(attr, State.of(attr.charAt(STATE_INDEX)));
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return attributes;
    }
}
