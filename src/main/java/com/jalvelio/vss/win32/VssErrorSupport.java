/*
 * Turns a VSS writer status into a fatal Issue under a caller-chosen key. The Issue's arguments
 * are the writer's class and instance IDs, a localized state label, the writer name, the error
 * code in hex and a reason text. Every localized string comes from the StringResource given at
 * construction, which both the state lookup and VssErrors.reason use.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;

class VssErrorSupport {

    private final StringResource strRes;


    public VssErrorSupport(StringResource strRes) {
        this.strRes = strRes;
    }


    /**
     * The arguments go in a fixed order (class ID, instance ID, state, name, hex code, reason), so
     * reordering them changes which value each position of the Issue carries.
     */
    public Issue newWriterStatusError(VssWriterStatus status, String errorKey) {
        // Integer.toHexString treats the int as unsigned and adds no 0x prefix or padding, so -1
        // becomes ffffffff and 5 becomes 5.
        String errorCodeText = Integer.toHexString(status.getError());
        String writerErrorMsg = VssErrors.reason(strRes, status.getError());

        return Issue.fatal(errorKey, status.getClassId().toString(), status.getInstanceId().toString(),
                getWriterStateText(status.getWriterState()), status.getWriterName(), errorCodeText, writerErrorMsg);
    }


    /**
     * Maps each writer state to its resource key. A state with no case falls to default and throws
     * IllegalStateException, and a null state throws NullPointerException at the switch, so a new
     * VssWriterState constant needs a case here.
     */
    private String getWriterStateText(VssWriterState state) {
        switch (state) {
            case VSS_WS_UNKNOWN:
                return strRes.getString("vss.writer.state.unknown");

            case VSS_WS_STABLE:
                return strRes.getString("vss.writer.state.stable");

            case VSS_WS_WAITING_FOR_FREEZE:
                return strRes.getString("vss.writer.state.waiting.for.freeze");

            case VSS_WS_WAITING_FOR_THAW:
                return strRes.getString("vss.writer.state.waiting.for.thaw");

            case VSS_WS_WAITING_FOR_POST_SNAPSHOT:
                return strRes.getString("vss.writer.state.waiting.for.post.snapshot");

            case VSS_WS_WAITING_FOR_BACKUP_COMPLETE:
                return strRes.getString("vss.writer.state.waiting.for.backup.complete");

            case VSS_WS_FAILED_AT_IDENTIFY:
                return strRes.getString("vss.writer.state.failed.at.identify");

            case VSS_WS_FAILED_AT_PREPARE_BACKUP:
                return strRes.getString("vss.writer.state.failed.at.prepare.backup");

            case VSS_WS_FAILED_AT_PREPARE_SNAPSHOT:
                return strRes.getString("vss.writer.state.failed.at.prepare.snapshot");

            case VSS_WS_FAILED_AT_FREEZE:
                return strRes.getString("vss.writer.state.failed.at.freeze");

            case VSS_WS_FAILED_AT_THAW:
                return strRes.getString("vss.writer.state.failed.at.thaw");

            case VSS_WS_FAILED_AT_POST_SNAPSHOT:
                return strRes.getString("vss.writer.state.failed.at.post.snapshot");

            case VSS_WS_FAILED_AT_BACKUP_COMPLETE:
                return strRes.getString("vss.writer.state.failed.at.backup.complete");

            case VSS_WS_FAILED_AT_PRE_RESTORE:
                return strRes.getString("vss.writer.state.failed.at.pre.restore");

            case VSS_WS_FAILED_AT_POST_RESTORE:
                return strRes.getString("vss.writer.state.failed.at.post.restore");

            case VSS_WS_FAILED_AT_BACKUPSHUTDOWN:
                return strRes.getString("vss.writer.state.failed.at.backup.shutdown");

            default:
                throw new IllegalStateException("unknown writer state: " + state);
        }
    }

}
