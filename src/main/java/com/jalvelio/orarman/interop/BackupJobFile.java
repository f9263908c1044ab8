/*
 * Holds one file of a backup job and turns its raw database strings into typed values when they
 * are read.
 */
package com.jalvelio.orarman.interop;

import java.util.Optional;

public class BackupJobFile {

	long pKey;
	String backupType;
	String fileType;
	String filePath;
	String tag;
	String tablespaceName;

	public long getPKey() {
		return pKey;
	}

	public BackupType getBackupType() {
		// Only the exact string "COPY" gives COPY; any other value, null included, gives
		// BACKUP_SET.
		return "COPY".equals(backupType) ? BackupType.COPY : BackupType.BACKUP_SET;
	}

	public BackupFileType getFileType() {
		return BackupFileType.valueOfDbString(fileType);
	}

	public String getFilePath() {
		return filePath;
	}

	public String getTag() {
		return tag;
	}

	public Optional<String> getTablespaceName() {
		// Null and "" both give an empty Optional.
		if (tablespaceName == null || tablespaceName.isEmpty())
			return Optional.empty();		
		return Optional.ofNullable(tablespaceName);
	}

	@Override
	public String toString() {
		return "BackupJobFile{" + "pKey=" + pKey + ", backupType='" + backupType + '\'' + ", fileType='" + fileType + '\'' + ", filePath='"
				+ filePath + '\'' + ", tag='" + tag + '\'' + ", tablespaceName='" + tablespaceName + '\'' + '}';
	}

}
