/*
 * Restore involvement levels, each carrying a fixed integer code; getCode gives a constant's code,
 * and fromCode maps a code back to its constant by a linear search over values().
 */
package com.jalvelio.vss;

public enum VssWriterRestoreInvolvementType {
    VSS_WRE_UNDEFINED(0),
    VSS_WRE_NEVER(1),
    VSS_WRE_IF_REPLACE_FAILS(2),
    VSS_WRE_ALWAYS(3);

    private final int code;

    VssWriterRestoreInvolvementType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only codes 0 to 3 resolve, for example fromCode(2) gives VSS_WRE_IF_REPLACE_FAILS, while
     * fromCode(4) or fromCode(-1) throws instead of returning null or VSS_WRE_UNDEFINED.
     */
    public static VssWriterRestoreInvolvementType fromCode(final int code) {
        for (final VssWriterRestoreInvolvementType s : values()) {
            if (s.code == code) {
                return s;
            }
        }

        // This assumes that the enum value has to be known.
        throw new IllegalStateException("unknown vss writer restore involvement type: " + code);
    }
}
