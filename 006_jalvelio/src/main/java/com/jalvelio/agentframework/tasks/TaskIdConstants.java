/*
 * Integer ids for task kinds, held as plain int constants in a final class that is never
 * instantiated here. The values are not contiguous: 0 to 11, then a separate range from 31 upward
 * with gaps.
 */
package com.jalvelio.agentframework.tasks;

public final class TaskIdConstants {

	public static final int IDLE_TASK = 0;
	public static final int BACKUP_TASK = 1;
	public static final int RESTORE_TASK = 2;
	public static final int HEALTH_CHECK_TASK = 3;
	public static final int UPDATE_CACHE = 4;
	public static final int IDLE_FAIL = 5;
	public static final int IDLE_ERRORS = 6;
	public static final int IDLE_WARNINGS = 7;
	public static final int INSTALL_UPDATE = 8;
	public static final int IDLE_EMPTY = 9;
	public static final int AUTO_UPDATE = 10;
	public static final int CHECK_AND_DOWNLOAD_UPDATE = 11;
	public static final int CHANGE_ACCOUNT_PASSWORD_TASK = 31;
	public static final int CHANGE_ENCRYPTION_KEY_TASK = 32;
	public static final int RETRIEVE_SETTINGS_TASK = 33;
	public static final int CREATE_ACCOUNT_KEY_TASK = 37;
	/**
	 * Declarations here are not in numeric order (37, 40, then 38), so check the whole list for an
	 * unused value before adding a new id.
	 */
	public static final int RECONNECT_ACCOUNT_KEY_TASK = 40;
	public static final int LIST_BACKUPS_TASK = 38;
	public static final int BACKUP_NODES_TASK = 44;
	public static final int SIZE_TASK = 45;
	public static final int BACKUP_CLEANUP_TASK = 46;
	public static final int LOCAL_COPY_ROLLUP_TASK = 47;
	public static final int BACKUP_BROWSE_PREPARATION_TASK = 48;
}
