package com.jalvelio.orarman.interop;

/**
 * How RMAN wrote a backup file: as an image copy or as a piece of a backup set.
 */
public enum BackupType {
	COPY,
	BACKUP_SET
}
