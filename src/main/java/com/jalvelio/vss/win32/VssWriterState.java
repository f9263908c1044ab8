package com.jalvelio.vss.win32;

/**
 * Each constant carries the integer code the native side reports, and fromCode maps a code back to
 * its constant.
 */
public enum VssWriterState {
    /** Internal state. */
    VSS_WS_UNKNOWN(0),
    /** Good state. */
    VSS_WS_STABLE(1),
    /** The writer is waiting for the freeze state. */
    VSS_WS_WAITING_FOR_FREEZE(2),
    /** The writer has completed the freeze state and is waiting for the thaw signal to proceed. */
    VSS_WS_WAITING_FOR_THAW(3),
    /** The writer has completed the thaw state and is waiting for the post-snapshot signal to proceed. */
    VSS_WS_WAITING_FOR_POST_SNAPSHOT(4),
    /** The writer has completed the post-snapshot state and is waiting for the backup-complete signal to proceed. */
    VSS_WS_WAITING_FOR_BACKUP_COMPLETE(5),
    /** The writer does not have a writer metadata document available and is currently not in a consistent state. */
    VSS_WS_FAILED_AT_IDENTIFY(6),
    /** The writer does not contain enough information to back up using its current selections and is currently not in a consistent state.
     VSS_WS_FAILED_AT_PREPARE_BACKUP 7 */
    VSS_WS_FAILED_AT_PREPARE_BACKUP(7),
    /** The writer encountered an error in the prepare-for-snapshot state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_PREPARE_SNAPSHOT 8*/
    VSS_WS_FAILED_AT_PREPARE_SNAPSHOT(8),
    /** The writer encountered an error in the freeze state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_FREEZE 9 */
    VSS_WS_FAILED_AT_FREEZE(9),
    /** The writer encountered an error in the thaw state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_THAW 10 */
    VSS_WS_FAILED_AT_THAW(10),
    /** The writer encountered an error in the post-snapshot state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_POST_SNAPSHOT 11 */
    VSS_WS_FAILED_AT_POST_SNAPSHOT(11),
    /** The writer encountered an error in the backup-complete state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_BACKUP_COMPLETE 12 */
    VSS_WS_FAILED_AT_BACKUP_COMPLETE(12),
    /** The writer encountered an error in the pre-restore state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_PRE_RESTORE 13 */
    VSS_WS_FAILED_AT_PRE_RESTORE(13),
    /** The writer encountered an error in the post-restore state and is currently not in a consistent state.
     VSS_WS_FAILED_AT_POST_RESTORE 14 */
    VSS_WS_FAILED_AT_POST_RESTORE(14),
    /** The writer encountered an error while processing the backup shutdown event.
     VSS_WS_FAILED_AT_BACKUPSHUTDOWN 15 */
    VSS_WS_FAILED_AT_BACKUPSHUTDOWN(15),
    /**
     * Code 16 is one past the last real state (15) and names the number of states, not a state.
     * fromCode still returns it for 16.
     */
    VSS_WS_COUNT(16);

    /**
     * This field is not final but is only assigned in the constructor.
     */
    private  int code;

    VssWriterState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * This is a linear search over all constants. An unmatched code throws IllegalStateException,
     * so a caller mapping native output must expect the exception.
     */
    public static VssWriterState fromCode(int code){
        for(VssWriterState s : values()){
            if(s.code == code){
                return s;
            }
        }
        throw new IllegalStateException("unknown writer state: " + code);
    }

}
