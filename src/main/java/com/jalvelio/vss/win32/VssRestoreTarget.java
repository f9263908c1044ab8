package com.jalvelio.vss.win32;

/**
 * VSS_RESTORE_TARGET: where a component's files are restored to.
 */
public enum VssRestoreTarget {
    VSS_RT_UNDEFINED(0),
    VSS_RT_ORIGINAL(1),
    VSS_RT_ALTERNATE(2),
    VSS_RT_DIRECTED(3),
    VSS_RT_ORIGINAL_LOCATION(4);

    private final int code;

    VssRestoreTarget(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unmatched code throws IllegalStateException, as in VssWriterState.
     */
    public static VssRestoreTarget fromCode(int code) {
        for (VssRestoreTarget value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalStateException("unknown code: " + code);
    }
}
