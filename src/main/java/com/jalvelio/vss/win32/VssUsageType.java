/*
 * Maps the VSS_USAGE_TYPE codes 0 to 4 to constants. fromCode scans the values in order and
 * returns the first match, and it throws IllegalStateException for any other code, such as 5 or
 * -1.
 */
package com.jalvelio.vss.win32;

/**
 * VSS_USAGE_TYPE: what a writer's data is used for.
 */
public enum VssUsageType {
    VSS_UT_UNDEFINED(0),
    VSS_UT_BOOTABLESYSTEMSTATE(1),
    VSS_UT_SYSTEMSERVICE(2),
    VSS_UT_USERDATA(3),
    VSS_UT_OTHER(4);

    private final int code;

    VssUsageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    static VssUsageType fromCode(int code) {
        for (VssUsageType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalStateException("unknown code: " + code);
    }

}
