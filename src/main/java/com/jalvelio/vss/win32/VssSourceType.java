/*
 * Maps the VSS_SOURCE_TYPE codes 0 to 3 to constants. fromCode throws IllegalStateException for
 * any other code, such as 4.
 */
package com.jalvelio.vss.win32;

/**
 * VSS_SOURCE_TYPE: the kind of data a writer manages.
 */
public enum VssSourceType {
    VSS_ST_UNDEFINED(0),
    VSS_ST_TRANSACTEDDB(1),
    VSS_ST_NONTRANSACTEDDB(2),
    VSS_ST_OTHER(3);

    private final int code;

    VssSourceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches.
     */
    static VssSourceType fromCode(int code) {
        for (VssSourceType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalStateException("unknown code: " + code);
    }

}
