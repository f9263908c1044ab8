/*
 * File restore statuses with fixed integer codes from 0 to 3; fromCode scans the constants and
 * throws IllegalStateException for a code outside that range, such as -1.
 */
package com.jalvelio.vss;

public enum VssFileRestoreStatus {
    VSS_RS_UNDEFINED(0),
    VSS_RS_NONE(1),
    VSS_RS_ALL(2),
    VSS_RS_FAILED(3);

    private final int code;

    VssFileRestoreStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VssFileRestoreStatus fromCode(int code) {
        for (VssFileRestoreStatus s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalStateException("unknown vss file restore status: " + code);
    }
}
