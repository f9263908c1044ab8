package com.jalvelio.orarman.interop;

/**
 * The FILE_TYPE column of V$BACKUP_FILES.
 */
public enum BackupFileType {
	DATAFILE("DATAFILE"),
	CONTROLFILE("CONTROLFILE"),
	SPFILE("SPFILE"),
	REDO_LOG("REDO LOG"),
	COPY("COPY"),
	PIECE("PIECE"),
	UNKNOWN("");

	private final String dbString;

	BackupFileType(String dbString) {
		this.dbString = dbString;
	}

	/**
	 * Matches ignoring case; null and unknown values give UNKNOWN.
	 */
	public static BackupFileType valueOfDbString(String value) {
		for (BackupFileType type : values()) {
			if (type != UNKNOWN && type.dbString.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
