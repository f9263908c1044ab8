/*
 * Restore types with fixed codes 0 to 3; fromCode scans values() and throws IllegalStateException
 * for any other code, such as 4.
 */
package com.jalvelio.vss;

public enum VssRestoreType {
    VSS_RTYPE_UNDEFINED(0),
    VSS_RTYPE_BY_COPY(1),
    VSS_RTYPE_IMPORT(2),
    VSS_RTYPE_OTHER(3);

    private final int code;

    VssRestoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VssRestoreType fromCode(int code) {
        for (VssRestoreType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalStateException("unknown vss restore method type: " + code);
    }
}
