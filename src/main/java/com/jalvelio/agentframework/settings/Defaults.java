package com.jalvelio.agentframework.settings;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.DefaultPaths;
import com.jalvelio.util.type.HourMinute;

/**
 * Default values of the user settings. Paths are templates over the variables of
 * {@link DefaultPaths} (e.g. "${datadir}"), filled in when the setting is read as a path, so
 * nothing here needs the setup files.
 */
public final class Defaults {
    public static final HourMinute SCHEDULER_TIME = HourMinute.SUPPER_TIME;

    private Defaults() {
    }

    public static String LOG_DIR() {
        return var(DefaultPaths.LOGS_DIR_KEY);
    }

    public static String DB_DIR() {
        return var(DefaultPaths.DATA_DIR_KEY);
    }

    public static String RESTORE_DEFAULT_PATH() {
        return var(DefaultPaths.RESTORE_DIR_KEY);
    }

    /** Where disaster-recovery disk images are written. */
    public static String DR_DISK_BACKUP_PATH() {
        return var(DefaultPaths.DATA_DIR_KEY) + "/drdisk";
    }

    /** Where disaster-recovery disk images are read back from. */
    public static String DR_DISK_RESTORE_PATH() {
        return DR_DISK_BACKUP_PATH();
    }

    /** The binary protocol port of the edition (server editions 10000, others 10100). */
    public static int SERVICE_PORT() {
        return Manager.isServerEdition() ? 10000 : 10100;
    }

    public static int BACKUP_COMPRESSION_LEVEL() {
        return 1;
    }

    private static String var(String key) {
        return "${" + key + "}";
    }
}
