package com.jalvelio.agentframework.tasks;

/**
 * Hex task ids, not contiguous and not grouped strictly by value, so check the whole list before
 * assigning a new id.
 */
public final class TaskIdConstants {

	/* < taskId > : BP Service idle task
	 * used on a Client to indicate whether the client is in IDLE state or not.
	 * */
    public static final int IDLE_TASK = 0x0;
    /**
     * Ids 0x0 to 0xc (0 to 12) run consecutively, with idle and update ids interleaved.
     */
    public static final int BACKUP_TASK = 0x1;
    public static final int RESTORE_TASK = 0x2;
    public static final int HEALTH_CHECK_TASK = 0x3;
    public static final int UPDATE_CACHE = 0x4;
	public static final int IDLE_FAIL = 0x5;
	public static final int IDLE_ERRORS = 0x6;
	public static final int IDLE_WARNINGS = 0x7;
    public static final int INSTALL_UPDATE = 0x8;
	public static final int IDLE_EMPTY = 0x9;
	public static final int AUTO_UPDATE = 0xa;
    /* Check, download and apply the update in one step */
    public static final int CHECK_AND_DOWNLOAD_UPDATE = 0xb;
    /* Check for update, no summary info */
    public static final int CHECK_UPDATE = 0xc;

    /* < taskId >: Account service task */
    public static final int CHANGE_ACCOUNT_PASSWORD_TASK = 0x1f;
    /**
     * Account ids start at 0x1f (31), leaving 0xd to 0x1e (13 to 30) unassigned.
     */
    public static final int CHANGE_ENCRYPTION_KEY_TASK = 0x20;
    public static final int RETRIEVE_SETTINGS_TASK = 0x21;
    /**
     * 0x22 to 0x24 are unassigned; 0x26 between this and 0x28 belongs to LIST_BACKUPS_TASK further
     * down.
     */
    public static final int CREATE_ACCOUNT_KEY_TASK = 0x25;
    public static final int RECONNECT_ACCOUNT_KEY_TASK = 0x28;

    /* < taskId >: Backup service task */
    public static final int LIST_BACKUPS_TASK = 0x26;
    /* < taskID >: Backup Nodes Task */
    public static final int BACKUP_NODES_TASK = 0x2c;

    /* < taskId > Size Task (Service) */
    public static final int SIZE_TASK = 0x2D;

    /**
     * Follows SIZE_TASK at 0x2D (45) and continues consecutively through 0x30 (48).
     */
    public static final int CLEANUP_TASK = 0x2E;
    public static final int LOCAL_COPY_ROLLUP_TASK = 0x2F;
    public static final int BACKUP_BROWSE_PREPARATION_TASK = 0x30;
    /**
     * 0x31 (49) is skipped; ids then run consecutively from 0x32 to 0x3b (50 to 59).
     */
    public static final int CREATE_SUMMARY_TASK = 0x32;

    /* Move Locations Task */
    public static final int MOVE_LOCATIONS_TASK = 0x33;

    /* Change/Set account password task */
    public static final int ACCOUNT_PASSWORD_TASK = 0x34;

    /* cleanup task to clean up old logs */
    public static final int LOG_CLEANUP_TASK = 0x35;

    /**
     * 0x36 is 54, between LOG_CLEANUP_TASK (0x35) and ARCHIVING_TASK (0x37).
     */
    public static final int SCAN_ANALYSIS_TASK = 0x36;

    /* < taskId >: Archiving Service task */
    public static final int ARCHIVING_TASK = 0x37;

    /* < taskId >: Contingency Plan service task */
    public static final int CONTINGENCY_PLAN_TASK = 0x38;

    /* < taskId >: Restart Client service task */
    public static final int RESTART_TASK = 0x39;

    /* < taskId >: Selection Report service task */
    public static final int SELECTION_REPORT_TASK = 0x3a;

    /* < taskId >: Lifecycle policy report service task */
    public static final int LIFECYCLE_ANALYSIS_TASK = 0x3b;


}
