/*
 * Maps each constant to one image file name and returns it through getFilename. Most constants
 * come in families: a base object such as COMPUTER, DISK or NODE, plus variants for inclusion and
 * exclusion states. The variant file names are built from the base name and a state suffix. The
 * enum holds no directories and loads nothing, so a caller must resolve each name against an image
 * directory.
 */
package com.jalvelio.agentframework.rez;

/**
 * Each constant stores the single file name given in its constructor call. Most are .gif files,
 * but the _LOGICAL variants and several toolbar, toggle and status images are .png.
 */
public enum AppImage {
	//--------------------------------------------------------------------------
	// Predefined constants
	//--------------------------------------------------------------------------
	/*
	 * Default bundle images
	 */
	SPLASH("splash.gif"),
	FILE("file.gif"),
	/**
	 * File names follow the constant name in lower case, with a hyphen between the object part and
	 * the state part and underscores kept inside each part, so COMPUTER_USER_INCLUDED gives
	 * computer-user_included.gif.
	 */
	COMPUTER("computer.gif"),
	/**
	 * The COMPUTER family has its base image and six states: child included, default included with
	 * and without child excluded, user included with and without child excluded, and user
	 * excluded. It has no filter, profile, global or logical variants.
	 */
	COMPUTER_CHILD_INCLUDED("computer-child_included.gif"),
	COMPUTER_DEFAULT_INCLUDED("computer-default_included.gif"),
	COMPUTER_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"computer-default_included_child_excluded.gif"),
	COMPUTER_USER_INCLUDED("computer-user_included.gif"),
	COMPUTER_USER_INCLUDED_CHILD_EXCLUDED(
			"computer-user_included_child_excluded.gif"),
	COMPUTER_USER_EXCLUDED("computer-user_excluded.gif"),
	/**
	 * NETWORK has the same six states as COMPUTER, under the network prefix.
	 */
	NETWORK("network.gif"),
	NETWORK_CHILD_INCLUDED("network-child_included.gif"),
	NETWORK_DEFAULT_INCLUDED("network-default_included.gif"),
	NETWORK_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"network-default_included_child_excluded.gif"),
	NETWORK_USER_INCLUDED("network-user_included.gif"),
	NETWORK_USER_INCLUDED_CHILD_EXCLUDED(
			"network-user_included_child_excluded.gif"),
	NETWORK_USER_EXCLUDED("network-user_excluded.gif"),
	/**
	 * When the object part has two words, as in NETWORK_SHARE, its underscore stays and only the
	 * state is set off by a hyphen, so NETWORK_SHARE_USER_EXCLUDED gives
	 * network_share-user_excluded.gif.
	 */
	NETWORK_SHARE("network_share.gif"),
	/**
	 * The _LOGICAL variants of NETWORK_SHARE, DISK and NODE point to .png files while their
	 * siblings use .gif, so a replacement image must keep the extension the constant names.
	 */
	NETWORK_SHARE_LOGICAL("network_share-logical.png"),
	NETWORK_SHARE_CHILD_INCLUDED("network_share-child_included.gif"),
	NETWORK_SHARE_DEFAULT_INCLUDED("network_share-default_included.gif"),
	NETWORK_SHARE_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"network_share-default_included_child_excluded.gif"),
	NETWORK_SHARE_USER_INCLUDED("network_share-user_included.gif"),
	NETWORK_SHARE_USER_INCLUDED_CHILD_EXCLUDED(
			"network_share-user_included_child_excluded.gif"),
	NETWORK_SHARE_USER_EXCLUDED("network_share-user_excluded.gif"),
	/**
	 * NETWORK_SHARE extends the six-state set with user and profile states, each in plain, filter
	 * and global forms. DISK and NODE carry this same fuller set.
	 */
	NETWORK_SHARE_USER_FILTER_INCLUDED(
			"network_share-user_filter_included.gif"),
	NETWORK_SHARE_USER_FILTER_INCLUDED_CHILD_EXCLUDED(
			"network_share-user_filter_included_child_excluded.gif"),
	NETWORK_SHARE_USER_FILTER_EXCLUDED(
			"network_share-user_filter_excluded.gif"),
	NETWORK_SHARE_USER_GLOBAL_EXCLUDED(
			"network_share-user_global_excluded.gif"),
	NETWORK_SHARE_PROFILE_INCLUDED(
			"network_share-profile_included.gif"),
	NETWORK_SHARE_PROFILE_INCLUDED_CHILD_EXCLUDED(
			"network_share-profile_included_child_excluded.gif"),
	NETWORK_SHARE_PROFILE_EXCLUDED(
			"network_share-profile_excluded.gif"),
	NETWORK_SHARE_PROFILE_FILTER_INCLUDED(
			"network_share-profile_filter_included.gif"),
	NETWORK_SHARE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED(
			"network_share-profile_filter_included_child_excluded.gif"),
	NETWORK_SHARE_PROFILE_FILTER_EXCLUDED(
			"network_share-profile_filter_excluded.gif"),
	NETWORK_SHARE_PROFILE_GLOBAL_EXCLUDED(
			"network_share-profile_global_excluded.gif"),
	/**
	 * System-level exclusion exists only in a global form; no family has a system included or
	 * system filter image.
	 */
	NETWORK_SHARE_SYSTEM_GLOBAL_EXCLUDED(
			"network_share-system_global_excluded.gif"),

	/**
	 * DISK repeats the NETWORK_SHARE state set one for one under the disk prefix, including its
	 * _LOGICAL .png variant.
	 */
	DISK("disk.gif"),
	DISK_LOGICAL("disk-logical.png"),
	DISK_CHILD_INCLUDED("disk-child_included.gif"),
	DISK_DEFAULT_INCLUDED("disk-default_included.gif"),
	DISK_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"disk-default_included_child_excluded.gif"),
	DISK_USER_INCLUDED("disk-user_included.gif"),
	DISK_USER_INCLUDED_CHILD_EXCLUDED(
			"disk-user_included_child_excluded.gif"),
	DISK_USER_EXCLUDED("disk-user_excluded.gif"),
	DISK_USER_FILTER_INCLUDED("disk-user_filter_included.gif"),
	DISK_USER_FILTER_INCLUDED_CHILD_EXCLUDED(
			"disk-user_filter_included_child_excluded.gif"),
	DISK_USER_FILTER_EXCLUDED("disk-user_filter_excluded.gif"),
	DISK_USER_GLOBAL_EXCLUDED("disk-user_global_excluded.gif"),
	DISK_PROFILE_INCLUDED("disk-profile_included.gif"),
	DISK_PROFILE_INCLUDED_CHILD_EXCLUDED("disk-profile_included_child_excluded.gif"),
	DISK_PROFILE_EXCLUDED("disk-profile_excluded.gif"),
	DISK_PROFILE_FILTER_INCLUDED("disk-profile_filter_included.gif"),
	DISK_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED("disk-profile_filter_included_child_excluded.gif"),
	DISK_PROFILE_FILTER_EXCLUDED("disk-profile_filter_excluded.gif"),
	DISK_PROFILE_GLOBAL_EXCLUDED("disk-profile_global_excluded.gif"),
	DISK_SYSTEM_GLOBAL_EXCLUDED("disk-system_global_excluded.gif"),

	/**
	 * NODE repeats the same state set as DISK and NETWORK_SHARE under the node prefix.
	 */
	NODE("node.gif"),
	NODE_LOGICAL("node-logical.png"),
	NODE_CHILD_INCLUDED("node-child_included.gif"),
	NODE_DEFAULT_INCLUDED("node-default_included.gif"),
	NODE_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"node-default_included_child_excluded.gif"),
	NODE_USER_INCLUDED("node-user_included.gif"),
	NODE_USER_INCLUDED_CHILD_EXCLUDED(
			"node-user_included_child_excluded.gif"),
	NODE_USER_EXCLUDED("node-user_excluded.gif"),
	NODE_USER_FILTER_INCLUDED("node-user_filter_included.gif"),
	NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED(
			"node-user_filter_included_child_excluded.gif"),
	NODE_USER_FILTER_EXCLUDED("node-user_filter_excluded.gif"),
	NODE_USER_GLOBAL_EXCLUDED("node-user_global_excluded.gif"),
	NODE_PROFILE_INCLUDED("node-profile_included.gif"),
	NODE_PROFILE_INCLUDED_CHILD_EXCLUDED("node-profile_included_child_excluded.gif"),
	NODE_PROFILE_EXCLUDED("node-profile_excluded.gif"),
	NODE_PROFILE_FILTER_INCLUDED("node-profile_filter_included.gif"),
	NODE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED("node-profile_filter_included_child_excluded.gif"),
	NODE_PROFILE_FILTER_EXCLUDED("node-profile_filter_excluded.gif"),
	NODE_PROFILE_GLOBAL_EXCLUDED("node-profile_global_excluded.gif"),
	NODE_SYSTEM_GLOBAL_EXCLUDED("node-system_global_excluded.gif"),

	/**
	 * ITEM has the user, profile and system states but no child-included, child-excluded or
	 * logical variants.
	 */
	ITEM("item.gif"),
	ITEM_DEFAULT_INCLUDED("item-default_included.gif"),
	ITEM_USER_INCLUDED("item-user_included.gif"),
	ITEM_USER_EXCLUDED("item-user_excluded.gif"),
	ITEM_USER_FILTER_INCLUDED("item-user_filter_included.gif"),
	ITEM_USER_FILTER_EXCLUDED("item-user_filter_excluded.gif"),
	ITEM_USER_GLOBAL_EXCLUDED("item-user_global_excluded.gif"),
	ITEM_PROFILE_INCLUDED("item-profile_included.gif"),
	ITEM_PROFILE_EXCLUDED("item-profile_excluded.gif"),
	ITEM_PROFILE_FILTER_INCLUDED("item-profile_filter_included.gif"),
	ITEM_PROFILE_FILTER_EXCLUDED("item-profile_filter_excluded.gif"),
	ITEM_PROFILE_GLOBAL_EXCLUDED("item-profile_global_excluded.gif"),
	ITEM_SYSTEM_GLOBAL_EXCLUDED("item-system_global_excluded.gif"),

	/**
	 * SQL, SQL_INSTANCE and EXCHANGE_SERVER each use the same six-state set as COMPUTER.
	 */
	SQL("sql.gif"),
	SQL_CHILD_INCLUDED("sql-child_included.gif"),
	SQL_DEFAULT_INCLUDED("sql-default_included.gif"),
	SQL_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"sql-default_included_child_excluded.gif"),
	SQL_USER_INCLUDED("sql-user_included.gif"),
	SQL_USER_INCLUDED_CHILD_EXCLUDED(
			"sql-user_included_child_excluded.gif"),
	SQL_USER_EXCLUDED("sql-user_excluded.gif"),

	SQL_INSTANCE("sql_instance.gif"),
	SQL_INSTANCE_CHILD_INCLUDED("sql_instance-child_included.gif"),
	SQL_INSTANCE_DEFAULT_INCLUDED("sql_instance-default_included.gif"),
	SQL_INSTANCE_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"sql_instance-default_included_child_excluded.gif"),
	SQL_INSTANCE_USER_INCLUDED("sql_instance-user_included.gif"),
	SQL_INSTANCE_USER_INCLUDED_CHILD_EXCLUDED(
			"sql_instance-user_included_child_excluded.gif"),
	SQL_INSTANCE_USER_EXCLUDED("sql_instance-user_excluded.gif"),

	/**
	 * SQL_DATABASE and EXCHANGE_MAILBOX_DATABASE have only three states: default included, user
	 * included and user excluded.
	 */
	SQL_DATABASE("sql_database.gif"),
	SQL_DATABASE_DEFAULT_INCLUDED("sql_database-default_included.gif"),
	SQL_DATABASE_USER_INCLUDED("sql_database-user_included.gif"),
	SQL_DATABASE_USER_EXCLUDED("sql_database-user_excluded.gif"),

	EXCHANGE_SERVER("exchange_server.gif"),
	EXCHANGE_SERVER_CHILD_INCLUDED("exchange_server-child_included.gif"),
	EXCHANGE_SERVER_DEFAULT_INCLUDED("exchange_server-default_included.gif"),
	EXCHANGE_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED(
			"exchange_server-default_included_child_excluded.gif"),
	EXCHANGE_SERVER_USER_INCLUDED("exchange_server-user_included.gif"),
	EXCHANGE_SERVER_USER_INCLUDED_CHILD_EXCLUDED(
			"exchange_server-user_included_child_excluded.gif"),
	EXCHANGE_SERVER_USER_EXCLUDED("exchange_server-user_excluded.gif"),

	EXCHANGE_MAILBOX_DATABASE("exchange_mailbox_database.gif"),
	EXCHANGE_MAILBOX_DATABASE_DEFAULT_INCLUDED("exchange_mailbox_database-default_included.gif"),
	EXCHANGE_MAILBOX_DATABASE_USER_INCLUDED("exchange_mailbox_database-user_included.gif"),
	EXCHANGE_MAILBOX_DATABASE_USER_EXCLUDED("exchange_mailbox_database-user_excluded.gif"),

	/**
	 * These are standalone images with no state variants.
	 */
	NETWORK_ADD_ACTION("network_add_action.gif"),
	BROKEN("broken.gif"),
	BACKUP("backup.gif"),
	SERVER("server.gif"),
	LOADING("loading.gif"),
	ICON("icon.gif"),
	/**
	 * LOGS points to text_align_justified.png, so search for the file by its string, not by the
	 * constant name.
	 */
	LOGS("text_align_justified.png"),
	PENDING("pending.gif"),
	ONLINE("online.gif"),
	ARCHIVED("archived.gif"),
	ROLLUP("rollup.gif"),
	HSM("hsm.gif"),
	SNAPSHOT("snapshot.gif"),
	LOCAL("local.gif"),
	//--------------------------------------------------------------------------
	/*
	 * Passed and failed images
	 */
	CHECK_BLACK("check_black.gif"),
	/**
	 * The three CHECK_ constants differ only in the colour word of their file names.
	 */
	CHECK_GREEN("check_green.gif"),
	CHECK_RED("check_red.gif"),
	//--------------------------------------------------------------------------
	/*
	 * Common wizard images
	 */
	WIZARD_PANEL("wizpanel.gif"),
	//--------------------------------------------------------------------------
	/*
	 * The Application images
	 */
	LOCAL_MODE("mode_local.gif"),
	/**
	 * The _MODE constants reverse word order in their files, so NETWORK_MODE gives
	 * mode_network.gif. CAPITA_MODE breaks this pattern and maps to capita.png.
	 */
	NETWORK_MODE("mode_network.gif"),
	SQL_MODE("mode_sql.gif"),
	EXCHANGE_MODE("mode_exchange.gif"),
	WRITERS_MODE("mode_writers.gif"),
	CAPITA_MODE("capita.png"),
	/**
	 * The _TB constants follow no single rule. CALCULATE_TB gives calculatet.gif, OPTIONS_TB is a
	 * .png, and POWERED_TB and the LOG_SUMMARY pair use names unlike that pattern.
	 */
	CALCULATE_TB("calculatet.gif"),
	HELP_TB("helpt.gif"),
	BACKUP_TB("backupt.gif"),
	RESTORE_TB("restoret.gif"),
	OPTIONS_TB("optionst.png"),
	SCHEDULE_TB("schedulet.gif"),
	POWERED_TB("pba5.gif"),
	LOG_SUMMARY_TB("log_summary.gif"),
	LOG_SUMMARY_DISABLED_TB("log_summaryd.gif"),
	/**
	 * Toggle images cover on and off, each in normal, hover and disabled forms, for six files in
	 * all.
	 */
	TOGGLE_ON("toggle_on.png"),
	TOGGLE_ON_HOVER("toggle_on_hover.png"),
	TOGGLE_ON_DISABLED("toggle_on_disabled.png"),
	TOGGLE_OFF("toggle_off.png"),
	TOGGLE_OFF_HOVER("toggle_off_hover.png"),
	TOGGLE_OFF_DISABLED("toggle_off_disabled.png"),
	//--------------------------------------------------------------------------
	/*
	 * Messages dialog images
	 */
	HELP_P("helpp.gif"),
	//--------------------------------------------------------------------------
	/*
	 * Tooltip images
	 */
	HELP_CLOSE("help_close.gif"),
	HELP_CLOSE_PRESSED("help_close_pressed.gif"),
	//--------------------------------------------------------------------------
	/*
	 * Vault images
	 */
	SERVICE_CONNECTED("server_connection.png"),
	/**
	 * SERVICE_ constants point to server_ files, so SERVICE_CONNECTED maps to
	 * server_connection.png.
	 */
	SERVICE_ERROR("server_error.png"),
	//--------------------------------------------------------------------------
	PASS_16("pass_16.png"),
	/**
	 * WARN_16 and FAIL_16 map to warning_16.png and error_16.png, not to their constant names in
	 * lower case.
	 */
	WARN_16("warning_16.png"),
	/**
	 * The semicolon ends the constant list. New constants go before it, since Java requires fields
	 * and methods to follow it.
	 */
	FAIL_16("error_16.png");
	//--------------------------------------------------------------------------

	private String filename;

	/**
	 * Enum constructors are private by language rule, so the set of names is fixed to the
	 * constants above. The filename field is assigned only here and no method changes it.
	 */
	private AppImage(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns the bare file name with no directory, for example splash.gif for SPLASH. Resolving
	 * it to a real file, as Files.getImage does for bare names, is left to the caller.
	 */
	public final String getFilename() {
		return filename;
	}
}
