/*
 * Maps the VSS_SNAPSHOT_STATE values to their integer codes for getCode. The codes run from 0 to
 * 15, each used once, and nothing here converts a code back to a constant.
 */
package com.jalvelio.vss.win32;

/**
 * VSS_SNAPSHOT_STATE: the state of a shadow copy.
 */
public enum VssSnapshotState {
    UNKNOWN(0),
    PREPARING(1),
    PROCESSING_PREPARE(2),
    PREPARED(3),
    PROCESSING_PRECOMMIT(4),
    PRECOMMITTED(5),
    PROCESSING_COMMIT(6),
    COMMITTED(7),
    PROCESSING_POSTCOMMIT(8),
    PROCESSING_PREFINALCOMMIT(9),
    PREFINALCOMMITTED(10),
    PROCESSING_POSTFINALCOMMIT(11),
    CREATED(12),
    ABORTED(13),
    DELETED(14),
    POSTCOMMITTED(15);

    private final int code;

    VssSnapshotState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
