/*
 * Converts internal task objects (issues, backup types, progress, profiles and restore progress)
 * into the transfer objects of the dto.tasks package, and converts one transfer backup type back
 * into the storage-platform enum. Every method is static and stateless: it builds a fresh target
 * object per call and copies fields across, with no checks beyond those noted. toCompoundProgress
 * reuses toTaskProgress for both of its halves, so a change to the single-progress mapping also
 * changes compound progress.
 */
package com.jalvelio.agentframework.tasks.dto;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.Issue;
import com.jalvelio.dto.tasks.KeyValuePair;
import com.jalvelio.dto.tasks.Level;
import com.jalvelio.dto.tasks.Profile;
import com.jalvelio.dto.tasks.RestoreMountExecutionProgress;
import com.jalvelio.dto.tasks.RestoreMountSelectionProgress;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.restore.RestoreExecutionProgress;
import com.jalvelio.restore.RestoreSelectionProgress;
import com.jalvelio.shared.progress.Progress;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TaskDto {
    public static Issue toIssue(com.jalvelio.common.issue.Issue source) {
        Issue issue = new Issue();
        // Only the warning and fatal levels are mapped; any other source level leaves the target's
        // level as the new Issue left it.
        switch (source.getLevel()) {
            case warning:
                issue.setLevel(Level.WARNING);
                break;
            case fatal:
                issue.setLevel(Level.FATAL);
                break;
            default:
                break;
        }
        issue.setKey(source.getKey());
        // The arguments are appended to the list the Issue already holds rather than replacing it,
        // and they keep the order of the source array.
        List<String> args = issue.getArgs();
        args.addAll(Arrays.asList(source.getArgs()));
        return issue;
    }

    public static StoragePlatformBackupType toBackupType(BackupType src) {
        // Each constant maps to the constant of the same name. A BackupType constant with no case
        // here falls into default and throws IllegalStateException rather than returning null.
        switch (src) {
            case IMPORT_PENDING:
                return StoragePlatformBackupType.IMPORT_PENDING;
            case ONLINE:
                return StoragePlatformBackupType.ONLINE;
            case ROLLUP:
                return StoragePlatformBackupType.ROLLUP;
            case HSM:
                return StoragePlatformBackupType.HSM;
            case OFFLINE:
                return StoragePlatformBackupType.OFFLINE;
            case SNAPSHOT:
                return StoragePlatformBackupType.SNAPSHOT;
            case LOCAL:
                return StoragePlatformBackupType.LOCAL;
            case UNCLASSIFIED:
                return StoragePlatformBackupType.UNCLASSIFIED;
            case UNKNOWN:
                return StoragePlatformBackupType.UNKNOWN;
            case FINALISE_PENDING:
                return StoragePlatformBackupType.FINALISE_PENDING;
            default:
                throw new IllegalStateException("no dto mapping for backup type: " + src);
        }
    }

    public static TaskProgress toTaskProgress(Progress source) {
        TaskProgress txProgress = new TaskProgress();
        // The minimum is fixed at zero and the maximum is the source total, so a source at
        // position 40 of 200 becomes the range 0..200 with position 40.
        txProgress.setMinimum(0L);
        txProgress.setPosition(source.getPosition());
        txProgress.setMaximum(source.getTotal());
        txProgress.setMessage(source.getMessage());
        return txProgress;
    }

    public static TaskStatusCompoundProgress toCompoundProgress(Progress allProgress, Progress subProgress) {
        // Both arguments are required; a null one throws NullPointerException carrying the
        // parameter's name.
        Preconditions.checkNotNull(allProgress, "allProgress");
        Preconditions.checkNotNull(subProgress, "subProgress");

        TaskStatusCompoundProgress status = new TaskStatusCompoundProgress();
        status.setAllProgress(toTaskProgress(allProgress));
        status.setSubProgress(toTaskProgress(subProgress));
        return status;
    }

    public static Profile toProfile(Map<String, Object> profile) {
        // A null map yields null rather than an empty Profile.
        if (profile == null) {
            return null;
        }
        Profile p = new Profile();
        for (Map.Entry<String, Object> entry : profile.entrySet()) {
            KeyValuePair kvp = new KeyValuePair();
            kvp.setKey(entry.getKey());
            // Each value is cast to String, so a value of any other type throws
            // ClassCastException; a null value passes the cast and is stored as null.
            kvp.setValue((String) entry.getValue());
            p.getSettings().add(kvp);
        }
        return p;
    }

    public static RestoreMountSelectionProgress toRestoreMountSelectionProgress(RestoreSelectionProgress progress) {
        RestoreMountSelectionProgress txProgress = new RestoreMountSelectionProgress();
        txProgress.setNodeCount(progress.getNodeCount());
        txProgress.setItemCount(progress.getItemCount());
        txProgress.setLinkCount(progress.getLinkCount());
        txProgress.setWarningCount(progress.getWarningCount());
        txProgress.setErrorCount(progress.getErrorCount());
        txProgress.setTotalSize(progress.getTotalSize());
        return txProgress;
    }

    public static RestoreMountExecutionProgress toRestoreMountExecutionProgress(RestoreExecutionProgress progress) {
        RestoreMountExecutionProgress txProgress = new RestoreMountExecutionProgress();
        TreePath currentPath = progress.getCurrentPath();
        // The current-item fields are filled only while a path is being processed; with no current
        // path they keep the new object's values. The counts and totals below are always copied.
        if (currentPath != null) {
            // The full path is built with a joiner on the platform separator character, which is
            // '/' on Unix and '\' on Windows.
            txProgress.setCurrentPath(currentPath.getFullPath(Joiner.on(File.separatorChar)));
            txProgress.setCurrentName(currentPath.getName());
            txProgress.setCurrentPosition(progress.getCurrentPosition());
            txProgress.setCurrentSize(progress.getCurrentSize());
        }

        txProgress.setNodeCount(progress.getNodeCount());
        txProgress.setItemCount(progress.getItemCount());
        txProgress.setLinkCount(progress.getLinkCount());

        txProgress.setTotalSize(progress.getTotalSize());
        txProgress.setTotalWritten(progress.getTotalWritten());

        txProgress.setSkippedNodeCount(progress.getSkippedNodeCount());
        txProgress.setSkippedItemCount(progress.getSkippedItemCount());
        txProgress.setSkippedLinkCount(progress.getSkippedLinkCount());
        txProgress.setSkippedTotalSize(progress.getSkippedTotalSize());

        txProgress.setWarningCount(progress.getWarningCount());
        txProgress.setErrorCount(progress.getErrorCount());

        txProgress.setTransferSize(progress.getTransferSize());
        return txProgress;
    }
}
