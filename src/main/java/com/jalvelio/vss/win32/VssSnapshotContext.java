package com.jalvelio.vss.win32;

/**
 * _VSS_SNAPSHOT_CONTEXT: whether shadow copies persist and whether writers take part.
 */
public enum VssSnapshotContext {
    BACKUP(0x00000000),
    FILE_SHARE_BACKUP(0x00000010),
    NAS_ROLLBACK(0x00000019),
    APP_ROLLBACK(0x00000009),
    CLIENT_ACCESSIBLE(0x0000001d),
    CLIENT_ACCESSIBLE_WRITERS(0x0000000d),
    ALL(0xffffffff);

    private final int code;

    VssSnapshotContext(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
