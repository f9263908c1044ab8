/*
 * Restore methods, each with a fixed integer code from 0 to 8, convertible both ways through
 * getCode and fromCode.
 */
package com.jalvelio.vss;

public enum VssRestoreMethodType {
    VSS_RME_UNDEFINED(0),
    VSS_RME_RESTORE_IF_NOT_THERE(1),
    VSS_RME_RESTORE_IF_CAN_REPLACE(2),
    VSS_RME_STOP_RESTORE_START(3),
    VSS_RME_RESTORE_TO_ALTERNATE_LOCATION(4),
    VSS_RME_RESTORE_AT_REBOOT(5),
    VSS_RME_RESTORE_AT_REBOOT_IF_CANNOT_REPLACE(6),
    VSS_RME_CUSTOM(7),
    VSS_RME_RESTORE_STOP_START(8);

    private final int code;

    VssRestoreMethodType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VssRestoreMethodType fromCode(int code) {
        for (VssRestoreMethodType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        // Codes are matched by scanning values(); any code outside 0 to 8, such as 9, throws
        // IllegalStateException.
        throw new IllegalStateException("unknown vss restore method type: " + code);
    }
}
