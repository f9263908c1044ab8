/*
 * Backup types, each with a fixed integer code; lookups go from a code, or from a case-insensitive
 * name, to the constant.
 */
package com.jalvelio.vss;

import java.util.Optional;

public enum VssBackupType {
    UNDEFINED(0),
    FULL(1),
    INCREMENTAL(2),
    DIFFERENTIAL(3),
    LOG(4),
    COPY(5),
    OTHER(6);

    private final int code;

    VssBackupType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VssBackupType fromCode(int code) {
        for (VssBackupType s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        // Unknown codes such as 7 fail instead of falling back to UNDEFINED.
        throw new IllegalStateException("unknown vss backup type: " + code);
    }

    public static Optional<VssBackupType> fromName(String name) {
        for (VssBackupType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return Optional.of(type);
            }
        }
        // No match, including a null name, yields empty; "full" matches FULL.
        return Optional.empty();
    }
}
