/*
 * Stateless converters from internal backup, issue, progress, profile and restore objects to the
 * transfer objects under dto.tasks, plus the two-way mapping between the two backup-type enums.
 * Each call builds a new DTO. The compound path used by AbstractCompoundTask runs toTaskProgress
 * once for each counter. The enum mappings throw IllegalStateException for any constant without a
 * case instead of returning null.
 */
package com.jalvelio.agentframework.tasks.dto;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.Issue;
import com.jalvelio.dto.tasks.KeyValuePair;
import com.jalvelio.dto.tasks.Level;
import com.jalvelio.dto.tasks.PayloadType;
import com.jalvelio.dto.tasks.Profile;
import com.jalvelio.dto.tasks.RestoreMountExecutionProgress;
import com.jalvelio.dto.tasks.RestoreMountSelectionProgress;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.restore.RestoreExecutionProgress;
import com.jalvelio.restore.RestoreSelectionProgress;
import com.jalvelio.util.stream.Progress;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TaskDto {

	/**
	 * Levels other than warning and fatal leave the DTO level at its default. Args are appended to
	 * the list the DTO returns, so that list must be mutable, and a null args array makes
	 * Arrays.asList throw.
	 */
	public static Issue toIssue(com.jalvelio.common.issue.Issue self) {
		Issue dtoIssue = new Issue();
		switch (self.getLevel()) {
			case warning:
				dtoIssue.setLevel(Level.WARNING);
				break;
			case fatal:
				dtoIssue.setLevel(Level.FATAL);
				break;
			default:
				break;
		}
		dtoIssue.setKey(self.getKey());
		List<String> args = dtoIssue.getArgs();
		args.addAll(Arrays.asList(self.getArgs()));
		return dtoIssue;
	}

	/**
	 * Each constant maps to its same-named counterpart. Adding a constant to either enum without a
	 * case here lands in the default and throws; a null argument throws when the switch reads it.
	 */
	public static StoragePlatformBackupType toBackupType(BackupType backupType) {
		switch (backupType) {
			case PENDING:
				return StoragePlatformBackupType.PENDING;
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
			default:
				throw new IllegalStateException("no dto mapping for backup type: " + backupType);
		}
	}

	/**
	 * Mirror of the mapping above; keep both switches in step when either enum changes.
	 */
	public static BackupType toBackupType(StoragePlatformBackupType backupType) {
		switch (backupType) {
			case PENDING:
				return BackupType.PENDING;
			case ONLINE:
				return BackupType.ONLINE;
			case ROLLUP:
				return BackupType.ROLLUP;
			case HSM:
				return BackupType.HSM;
			case OFFLINE:
				return BackupType.OFFLINE;
			case SNAPSHOT:
				return BackupType.SNAPSHOT;
			case LOCAL:
				return BackupType.LOCAL;
			default:
				throw new IllegalStateException("no dto mapping for backup type: " + backupType);
		}
	}

	/**
	 * Only FULL and PARTIAL are mapped; anything else throws.
	 */
	public static PayloadType toPayloadType(com.jalvelio.payload.PayloadType payloadType) {
		switch (payloadType) {
			case FULL:
				return PayloadType.FULL;
			case PARTIAL:
				return PayloadType.PARTIAL;
			default:
				throw new IllegalStateException("no dto mapping for payload type: " + payloadType);
		}
	}

	/**
	 * The path is the absolute path of the layout file's parent directory. The payload is FULL
	 * only for BackupMode.FULL; every other mode, including null, becomes PARTIAL, because the ==
	 * comparison cannot throw.
	 */
	public static BackupInfo toBackupInfo(StoragePlatformBackupType type, LayoutInfo layoutInfo, BackupMode backupMode) {
		return toBackupInfo(toBackupType(type), layoutInfo.getLayout().getBackupDate(), layoutInfo.getLayoutPath().getParent().toFile().getAbsolutePath(), backupMode == BackupMode.FULL ? PayloadType.FULL : PayloadType.PARTIAL);
	}

	/**
	 * Differs from the overload above only in the payload: it goes through toPayloadType, which
	 * throws for unmapped values instead of defaulting to PARTIAL.
	 */
	public static BackupInfo toBackupInfo(StoragePlatformBackupType type, LayoutInfo layoutInfo, com.jalvelio.payload.PayloadType payloadType) {
		return toBackupInfo(toBackupType(type), layoutInfo.getLayout().getBackupDate(), layoutInfo.getLayoutPath().getParent().toFile().getAbsolutePath(), toPayloadType(payloadType));
	}

	/**
	 * Each null field fails with a NullPointerException naming that field, before any DTO is
	 * built.
	 */
	private static BackupInfo toBackupInfo(BackupType backupType, Instant backupDate, String backupPath, PayloadType payloadType) {
		Preconditions.checkNotNull(backupType, "backupType");
		Preconditions.checkNotNull(backupDate, "backupDate");
		Preconditions.checkNotNull(backupPath,"backupPath");
		Preconditions.checkNotNull(payloadType,"payloadType");
		BackupInfo info = new BackupInfo();
		info.setType(backupType);
		info.setDate(backupDate);
		info.setPath(backupPath);
		info.setPayloadType(payloadType);
		return info;
	}

	/**
	 * Integer percentage, truncated toward zero: position 3 of maximum 8 gives 300 / 8 = 37. A
	 * maximum of zero or below returns 0 instead of dividing. A position beyond the maximum is not
	 * clamped, so 12 of 8 gives 150.
	 */
	public static int toPercentComplete(TaskProgress self) {
		long total = self.getMaximum();
		long position = self.getPosition();
		return total > 0 ? (int)(position * 100 / total) : 0;
	}

	/**
	 * The minimum is fixed at 0, matching toTaskProgress, so the two helpers yield ranges on the
	 * same footing.
	 */
	public static TaskStatusGenericProgress toGenericProgress(String message, long position, long maximum) {
		TaskProgress value = new TaskProgress();
		value.setMinimum(0L);
		value.setPosition(position);
		value.setMaximum(maximum);
		value.setMessage(message);
		TaskStatusGenericProgress status = new TaskStatusGenericProgress();
		status.setProgress(value);
		return status;
	}

	/**
	 * The counter's total becomes the DTO maximum; the message is copied as is.
	 */
	public static TaskProgress toTaskProgress(Progress progress) {
		TaskProgress txProgress = new TaskProgress();
		txProgress.setMinimum(0L);
		txProgress.setPosition(progress.getPosition());
		txProgress.setMaximum(progress.getTotal());
		txProgress.setMessage(progress.getMessage());
		return txProgress;
	}

	public static TaskStatusCompoundProgress toCompoundProgress(Progress allProgress, Progress subProgress) {
		Preconditions.checkNotNull(allProgress, "allProgress");
		Preconditions.checkNotNull(subProgress, "subProgress");
		TaskStatusCompoundProgress status = new TaskStatusCompoundProgress();
		status.setAllProgress(toTaskProgress(allProgress));
		status.setSubProgress(toTaskProgress(subProgress));
		return status;
	}

	/**
	 * A null map gives null, and an empty map gives a Profile with no settings. Entries follow the
	 * map's iteration order. Each value is cast to String, so a non-String value throws
	 * ClassCastException, while a null value passes through as null.
	 */
	public static Profile toProfile(Map<String, Object> profile) {
		if (profile == null)
			return null;

		Profile p = new Profile();
		for (Map.Entry<String, Object> entry : profile.entrySet()) {
			KeyValuePair kvp = new KeyValuePair();
			kvp.setKey(entry.getKey());
			kvp.setValue((String)entry.getValue());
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

	/**
	 * The four current-item fields are filled only while a current path exists; otherwise they
	 * keep the DTO defaults. The path is joined with the platform separator, e.g. segments a, b, c
	 * give "a/b/c" on Unix.
	 */
	public static RestoreMountExecutionProgress toRestoreMountExecutionProgress(RestoreExecutionProgress progress) {
		RestoreMountExecutionProgress txProgress = new RestoreMountExecutionProgress();
		TreePath currentPath = progress.getCurrentPath();
		if (currentPath != null) {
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
		return txProgress;
	}
}
