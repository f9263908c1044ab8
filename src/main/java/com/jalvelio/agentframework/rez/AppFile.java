package com.jalvelio.agentframework.rez;

/**
 * Maps each application file or directory to the fixed relative name returned by getFilename. The
 * constant name and the stored name can differ: BACKUP_DIR gives "temp", and LOCKDOWN_FILE gives
 * "system2.properties". The enum's constructor only stores the string.
 */
public enum AppFile {

	BACKUP_DIR("temp"),
	BACKUP_IDX_FILE("backup.idx"),
	TASKS_DIR("tasks"),
	CACHE_IDX_FILE("cache.idx"),
	DATA_DIR("data"),
	STATE_DIR("state"),
	BRAND_DIR("brand"),
	CERT_DB_DIR("db"),
	CMP_CFG_FILE("cmp.properties"),
	CONNECTION_FILE("connection.properties"),
	CRL_FILE("crl.pem"),
	DEFAULT_SET_FILE("backupset.xml"),
	EXCLUSIONS_FILE("exclusions.xml"),
	HEALTH_REPORT_TEMPLATE("healthchecktemplate.html"),
	INDEX_TEMP_ADDED_LIST("added.temp"),
	INDEX_TEMP_CHANGED_LIST("changed.temp"),
	INDEX_TEMP_REMOVED_LIST("removed.temp"),
	INDEX_TEMP_REST_LIST("rest.temp"),
	JOURNAL_STATE_DIR("journal_state"),
	LAST_BACKUP_IDX("lastbackup.idx"),
	LB_SETTINGS_FILE("backupgui.properties"),
	LOCKDOWN_FILE("system2.properties"),
	LOG_DIR("logs"),
	LOG_SETTINGS_FILE("log.properties"),
	UI_LOG_SETTINGS_FILE("ui-log.properties"),
	CLI_LOG_SETTINGS_FILE("log-cli.properties"),
	NEW_INDEX_DATABASE("newbackuplist.db"),
	OLD_INDEX("oldidx.idx"),
	OLD_INDEX_DATABASE("backuplist.db"),
	OLD_SET_FILE("backupset"),
	PATCHED_INDEX("patched.idx"),
	PLUGIN_DIR("plugins"),
	PROFILED_LOCKDOWN_FILE("p_system2.properties"),
	RESTORE_DIR("Restore"),
	SCHEDULE_FILE("schedule.properties"),
	TRUST_STORE("keystore"),
	UPDATE_FILE("newver.zlib"),
	USER_PROFILE_SETTINGS_FILE("a5profile.properties"),
	USER_SETTINGS_FILE("a5backup.properties"),
	;

	private final String filename;

	AppFile(final String filename) {
		this.filename = filename;
	}

	public final String getFilename() {
		return filename;
	}

	/**
	 * Calling this loads the enum class, which constructs every constant up front.
	 */
	public static void init() {
		// no op so we can call it to force initialization
	}

}
