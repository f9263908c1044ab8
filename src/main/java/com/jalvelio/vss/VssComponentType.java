/*
 * Component types with fixed integer codes; fromCode finds the constant by linear search and
 * throws IllegalStateException for any other code, such as 3.
 */
package com.jalvelio.vss;

public enum VssComponentType {
    VSS_CT_UNDEFINED(0),
    VSS_CT_DATABASE(1),
    VSS_CT_FILEGROUP(2);

    private final int code;

    VssComponentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VssComponentType fromCode(int code) {
        for (VssComponentType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalStateException("unknown vss component type: " + code);
    }
}
