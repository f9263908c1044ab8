package com.jalvelio.vss.win32;

/**
 * VSS_OBJECT_TYPE: the kind of object a VSS call refers to.
 */
public enum VssObjectType {
    VSS_OBJECT_UNKNOWN(0),
    VSS_OBJECT_NONE(1),
    VSS_OBJECT_SNAPSHOT_SET(2),
    VSS_OBJECT_SNAPSHOT(3),
    VSS_OBJECT_PROVIDER(4);

    private final int code;

    VssObjectType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
