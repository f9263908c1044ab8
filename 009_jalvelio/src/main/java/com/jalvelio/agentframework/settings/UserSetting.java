package com.jalvelio.agentframework.settings;

import com.jalvelio.agentframework.tasks.TaskResultStatus;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.setting.Validator;
import com.jalvelio.util.setting.Validators;
import com.jalvelio.util.type.Cast;
import com.jalvelio.util.type.HourMinute;

import java.util.Map;

/**
 * Each constant binds a persisted key to a value type and to a validator that holds the default
 * and, for numbers, the accepted range. Values live in a map supplied by the caller and keyed by
 * getKey(). The enum itself stores no values.
 */
public enum UserSetting implements Option<Object> {
    @Profiled
    BACKUP_ALWAYS_CONNECT("backup.always.connect", Boolean.class, true),
    @Profiled
    BACKUP_ENABLE_RANDOMIZE_TRANSFER_TIME("backup.enable.randomize.transfer.time", Boolean.class, true),
    @Profiled
    BACKUP_ENABLE_VSS("backup.enable.vss", Boolean.class, true),
    @Profiled
    BACKUP_FINISH_COMPRESSION("backup.finish.compression", Boolean.class, false),
    @Profiled
    BACKUP_MAX_RETRY("backup.max_retry", Integer.class, new Validators.MinMaxIntValidator(0, 100, 4)),
    @Profiled
    CONNECTION_RETRIES_DELAY("connection.retries.delay", Integer.class, new Validators.MinMaxIntValidator(3000, 10 * 60 * 1000, 60 * 1000)),
    @Profiled
    CONNECTION_SSL_ENCRYPTION_ENABLED("connection.ssl.encryption.enabled", Boolean.class, true),
    @Profiled
    CONNECTION_TIMEOUT("connection.timeout", Integer.class, new Validators.MinMaxIntValidator(10 * 1000, 3600 * 1000, 60 * 1000)),
    @Profiled
    MULTIPLE_BACKUPSET_ALLOW("multiple.backupset.allow", Boolean.class, true),
    /** hard limit for the space on the account (0: none/default) */
    BACKUP_ACCOUNT_HARD_LIMIT("backup.account.hard.limit", Integer.class, new Validators.MinMaxIntValidator(0, Integer.MAX_VALUE, 0)),
    /** limit for the space on the account (0: none/default) */
    BACKUP_ACCOUNT_LIMIT("backup.account.limit", Integer.class, new Validators.MinMaxIntValidator(0, Integer.MAX_VALUE, 0)),
    /** last time of the cache cleanup (-1 not done) */
    BACKUP_CACHE_CLEANUP_DATE("backup.cache.cleanup_date", Long.class, new Validators.MinMaxLongValidator(Long.MIN_VALUE, Long.MAX_VALUE, -1L)),
    BACKUP_CACHE_DIR("backup.cache.dir", String.class, Defaults.BACKUP_CACHE_DIR),
    BACKUP_ENABLE_BACKUPAPI("backup.enable.backupapi", Boolean.class, false),
    BACKUP_ENABLE_CHANGEJOURNAL("backup.enable.changejournal", Boolean.class, false),
    BACKUP_ENABLE_JUNCTIONPOINTS("backup.enable.junctionpoints", Boolean.class, false),
    BACKUP_EXCLUSION_DATE_SPEC("backup.exclusion.date.spec", String.class, ""),
    /** File exclusion filters */
    BACKUP_EXCLUSION_FILTERS_SPEC("backup.exclusion.filters.spec", String.class, ""),
    /** Folder exclusion filters */
    BACKUP_EXCLUSION_FOLDERS_SPEC("backup.exclusion.folders.spec", String.class, ""),
    /** Minimum freespace on client (in MB, 0: ignore) */
    BACKUP_FREESPACE_THRESHOLD("backup.freespace.threshold", Long.class, new Validators.MinMaxLongValidator(0, Integer.MAX_VALUE, 50L)),
    /** SystemTime of last backup, in ms (-1: no backup) */
    BACKUP_LAST_CREATED("backup.last.created", Long.class, new Validators.MinMaxLongValidator(Long.MIN_VALUE, Long.MAX_VALUE, -1L)),
    /** Duration of the last backup in seconds (-1 not set) */
    BACKUP_LAST_DURATION("backup.last.duration", Long.class, new Validators.MinMaxLongValidator(Long.MIN_VALUE, Long.MAX_VALUE, -1L)),
    /** Final status of the last backup */
    BACKUP_LAST_STATUS("backup.last.status", TaskResultStatus.class, Defaults.BACKUP_LAST_STATUS),
    /** Memory statistics, in KB */
    BACKUP_MEMORY_LAST_EVENTID("backup.memory.last.eventid", Integer.class, new Validators.MinMaxIntValidator(-1, 21, -1)),
    BACKUP_MEMORY_LAST_FREE("backup.memory.last.free", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    BACKUP_MEMORY_LAST_MAX("backup.memory.last.max", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    BACKUP_MEMORY_LAST_TOTAL("backup.memory.last.total", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    BACKUP_MEMORY_LAST_TOTAL_EVENTID("backup.memory.last.total.eventid", Integer.class, new Validators.MinMaxIntValidator(-1, 21, -1)),
    BACKUP_MEMORY_MAX_FREE("backup.memory.max.free", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    BACKUP_MEMORY_MAX_FREE_EVENTID("backup.memory.max.free.eventid", Integer.class, new Validators.MinMaxIntValidator(-1, 21, -1)),
    BACKUP_MEMORY_MAX_MAX("backup.memory.max.max", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    BACKUP_MEMORY_MAX_TOTAL("backup.memory.max.total", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    BACKUP_MEMORY_MAX_TOTAL_EVENTID("backup.memory.max.total.eventid", Integer.class, new Validators.MinMaxIntValidator(-1, 21, -1)),
    /** maxtime to choose to resume failed backup */
    BACKUP_RESUME_PROMPT_TIMEOUT("backup.resume.prompt.timeout", Integer.class, new Validators.MinMaxIntValidator(0, 100, 30)),
    /** retry mode for failed files (true: retry failed files on next run; false: backup changed files only on retry) */
    BACKUP_RETRY_FAILED("backup.retry.failed", Boolean.class, false),
    /** Size of last transfer or restore in bytes */
    BACKUP_SIZE("backup.size", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 0L)),
    /** Test file size for network test in MB (0: complete folder test feature disabled) */
    BACKUP_TESTFILE_SIZE("backup.testfile.size", Long.class, new Validators.MinMaxLongValidator(0, Integer.MAX_VALUE, 200L)),
    BACKUP_TOBACKUP_DIR("backup.tobackup.dir", String.class, Defaults.BACKUP_TOBACKUP_DIR),
    @Profiled
    SCHEDULER_ACTIVE("scheduler.active", Boolean.class, true),
    SCHEDULER_ADVANCEDSCHEDULE("scheduler.advancedschedule", Boolean.class, false),
    // scheduler stuff
    /** minimum number of days to display info to the user */
    SCHEDULER_DAYSWARNING("scheduler.dayswarning", Integer.class, new Validators.MinMaxIntValidator(1, 30, 4)),
    /** if to display scheduler warning */
    SCHEDULER_DISPLAYWARNING("scheduler.displaywarning", Boolean.class, false),
    /** Scheduled time */
    SCHEDULER_TIME("scheduler.time", HourMinute.class, Defaults.SCHEDULER_TIME),
    /** throttling settings */
    @Profiled
    BACKUP_THROTTLE_LIMITS("backup.throttle.limits", String.class, ""),
    @Profiled
    BACKUP_THROTTLE_SCHEDULE("backup.throttle.schedule", String.class, "1,64,AC4AAAAGFAI4ABQCBhQCOAAUAgYUAjgAFAIGFAI4ABQCBhQCOAAUAgJgAQJgAQ=="),
    BACKUP_THROTTLE_SLOTLENGTH("backup.throttle.slotlength", Integer.class, new Validators.MinMaxIntValidator(15, 1440, 60)),
    /** URL of the proxy server to use for the network connection */
    CONNECTION_PROXY("connection.proxy", Proxy.class, Defaults.CONNECTION_PROXY),
    /** Service namespace of master server */
    CONNECTION_SLAVE_NS("connection.slave_ns", String.class, ""),
    /** Timespan to perform the speed test for in milliseconds */
    CONNECTION_SPEEDTEST_TIMESPAN("connection.speedtest.timespan", Integer.class, new Validators.MinMaxIntValidator(1000, 100000, 10000)),
    CONNECTION_USE_DEFAULT_PROXY("connection.use_default_proxy", Boolean.class, true),
    // ssl
    ROOTCA_USED("rootca.used", Boolean.class, false),
    @Profiled
    BACKUP_CACHE_TIME("backup.cache_time", Integer.class, new Validators.MinMaxIntValidator(0, 365, 20)),
    /** minimize disk usage by closing threads */
    @Profiled
    BACKUP_MINIMIZE_DISKUSAGE("backup.minimize.diskusage", Boolean.class, false),
    /** size tx queue holds filenames */
    @Profiled
    BACKUP_TXQUEUE_CAPACITY("backup.txqueue.capacity", Integer.class, new Validators.MinMaxIntValidator(0, 1024, 10)),
    @Profiled
    TASKS_REPO_PATH("tasks.repo.path", String.class, ""),
    @Profiled
    BACKUP_WARN_WHEN_EMPTY("backup.warn.when.empty", Boolean.class, true),
    JALVELIO_LOG_DEBUG("jalvelio.log.debug", Boolean.class, false),
    @Profiled
    LOG_DELETEOLD("log.deleteold", Boolean.class, false),
    @Profiled
    LOG_DELETEOLD_DAYS("log.deleteold.days", Integer.class, new Validators.MinMaxIntValidator(1, 3640, 30)),
    LOG_DIR("log.dir", String.class, Defaults.LOG_DIR),
    LOG_FLUSH("log.flush", Boolean.class, false),
    LOG_INCLUDEDATE("log.includedate", Boolean.class, false),
    LOG_LEVEL("log.level", String.class, "FINE"),
    @Profiled
    LOG_TRANSFER_LIMIT("log.transfer.limit", Integer.class, new Validators.MinMaxIntValidator(1, 5000, 15)),
    LOG_VERBOSE("log.verbose", Boolean.class, true),
    ASYNC_STREAMS_ENABLED("async_streams.enabled", Boolean.class, true),
    ASYNC_STREAMS_SIZE_THRESHOLD("async_streams.size_threshold", Long.class, new Validators.MinMaxLongValidator(0, 100 * 1024, 3)),
    /**
     * Range 2048 to 102400, default 61440 (60 * 1024).
     */
    BACKUP_TRANSFER_BUFSIZE("backup.transfer.bufsize", Integer.class, new Validators.MinMaxIntValidator(2 * 1024, 100 * 1024, 60 * 1024)),
    /**
     * The default is 10 * 1024 * 1024 = 10485760. The type is Long, but the maximum is
     * Integer.MAX_VALUE.
     */
    COMPRESSION_PARALLEL_SIZE_THRESHOLD("compression.parallel_size_threshold", Long.class, new Validators.MinMaxLongValidator(0, Integer.MAX_VALUE, 10 * 1024 * 1024L)),
    @Profiled
    COMPRESSION_THREAD_COUNT("compression.thread_count", Integer.class, new Validators.MinMaxIntValidator(Ranges.COMPRESSION_THREAD_COUNT_MIN, Ranges.COMPRESSION_THREAD_COUNT_MAX, 0)),
    /**
     * The default is 4 * 1024 * 1024 = 4194304, with the same Integer.MAX_VALUE cap.
     */
    PATCHING_PARALLEL_SIZE_THRESHOLD("patching.parallel_size_threshold", Long.class, new Validators.MinMaxLongValidator(0, Integer.MAX_VALUE, 4 * 1024 * 1024L)),
    @Profiled
    PATCHING_THREAD_COUNT("patching.thread_count", Integer.class, new Validators.MinMaxIntValidator(Ranges.PATCHING_THREAD_COUNT_MIN, Ranges.PATCHING_THREAD_COUNT_MAX, 0)),
    BACKUP_FILTERS_FORCE_INITIAL("backup.filters.force_initial", Boolean.class, false),
    /**
     * The active backupset guid
     */
    BACKUPSET_ACTIVE_GUID("backupset.active.guid", String.class, "00000000-0000-0000-0000-000000000000"),
    /** Additional URL entry that should be added to the server ns entries. */
    @Profiled
    CUSTOM_URL("custom.url", String.class, ""),
    DB_DIR("db.dir", String.class, Defaults.DB_DIR),
    /** default language of user (empty: taken by platform) */
    LOCALE_LANG_CODE("locale.lang.code", String.class, ""),
    RESTORE_COMPRESSION("restore.compression", Boolean.class, true),
    RESTORE_DEFAULT_PATH("restore.default.path", String.class, Defaults.RESTORE_DEFAULT_PATH),
    RESTORE_DIRECTORY_STRUCTURE("restore.directory.structure", Boolean.class, true),
    RESTORE_EMPTY_DIRECTORIES("restore.empty.directories", Boolean.class, true),
    RESTORE_FILE_PERMISSIONS("restore.file.permissions", Boolean.class, true),
    RESTORE_HOT_DECOMPRESS("restore.hot.decompress", Boolean.class, false),
    RESTORE_ORIGINAL_LOCATION("restore.original.location", Boolean.class, false),
    RESTORE_OVERWRITES_FILES("restore.overwrites.files", Boolean.class, false),
    SECURITY_LAST_LEVEL("security.last_level", Integer.class, new Validators.MinMaxIntValidator(0, 2, 0)),
    /** SSL cipher used by the backup */
    SECURITY_SSL_CIPHER("security.ssl.cipher", String.class, ""),
    SECURITY_SSL_NO_ENCRYPTION_CIPHER("security.ssl.no.encryption.cipher", String.class, "SSL_RSA_WITH_NULL_SHA"),
    SERVER_SETTINGS_CHANGEABLE("server.settings.changeable", Boolean.class, false),
    SERVICE_ADDRESS("service.address", String.class, "127.0.0.1"),
    SERVICE_PORT("service.port", Integer.class, new Validators.MinMaxIntValidator(1, 65535, Defaults.SERVICE_PORT)),
    SERVICE_RMI_PORT("service.rmi.port", Integer.class, new Validators.MinMaxIntValidator(1, 65535, 1234)),
    @Profiled
    VIEW_FILESELECT_HEBREW("view.fileselect.hebrew", Boolean.class, false),
    VIEW_FILESELECT_SHOW_FOLDERS("view.fileselect.show.folders", Boolean.class, true),
    VIEW_FILESELECT_TYPECOLUMN("view.fileselect.typecolumn", Boolean.class, true),
    @Profiled
    PATCH_ABORT_BAD("patch.abort_bad", Boolean.class, false),
    /** threshold for deciding when source file is a bad file */
    @Profiled
    PATCH_BAD_BLOCK_THRESHOLD("patch.bad_block_threshold", Integer.class, new Validators.MinMaxIntValidator(2, 512000, 512)),
    PATCH_BAD_MATCH_THRESHOLD("patch.bad_match_threshold", Integer.class, new Validators.MinMaxIntValidator(0, 1000, 50)),
    PATCH_DELTA_COND_OR("patch.delta.cond.or", Boolean.class, true),
    @Profiled
    PATCH_DELTA_FILE_EXT_ON("patch.delta.file.ext.on", Boolean.class, false),
    @Profiled
    PATCH_DELTA_FILE_EXT_STR("patch.delta.file.ext.str", String.class, "*.edb,*.mdf"),
    @Profiled
    PATCH_DELTA_FILE_SIZE_ON("patch.delta.file.size.on", Boolean.class, true),
    @Profiled
    PATCH_ENABLE_DELTA_BLOCKING("patch.enable.delta.blocking", Boolean.class, false),
    @Profiled
    PATCH_NOCACHE_ALGO_START("patch.nocache_algo_start", Integer.class, new Validators.MinMaxIntValidator(2, 512000, 1024)),
    /**
     * Minimum, maximum and default are all 32768, so the range holds that single value.
     */
    PATCH_NOCACHE_ALGO_BLOCKSIZE("patch.nocache_algo.blocksize", Integer.class, new Validators.MinMaxIntValidator(32768, 32768, 32768)),
    /** Backup compression level */
    @Profiled
    BACKUP_COMPRESSION_LEVEL("backup.compression.level", Integer.class, new Validators.MinMaxIntValidator(0, 3, Defaults.BACKUP_COMPRESSION_LEVEL)),
    /** Compression for files smaller than this size (in bytes) is disabled in order to force the copy-only operation */
    @Profiled
    BACKUP_COMPRESSION_MINFILESIZE("backup.compression.minfilesize", Integer.class, new Validators.MinMaxIntValidator(0, Integer.MAX_VALUE, 512)),
    BACKUP_FREESPACE_BARRIER("backup.freespace.barrier", Integer.class, new Validators.MinMaxIntValidator(1, Integer.MAX_VALUE, 10)),
    /**
     * The range starts at 100, and the default is 10 * 1000 = 10000.
     */
    BACKUP_FREESPACE_CHECKFREQUENCY("backup.freespace.checkfrequency", Integer.class, new Validators.MinMaxIntValidator(100, Integer.MAX_VALUE, 10 * 1000)),
    BACKUP_FREESPACE_ENSURE("backup.freespace.ensure", Boolean.class, false),
    /** Pause between 2 files */
    @Profiled
    BACKUP_IO_DELAY("backup.io.delay", Integer.class, new Validators.MinMaxIntValidator(0, 10000, 0)),
    @Profiled
    BACKUP_PATCH_MINFILESIZE("backup.patch.minfilesize", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, Defaults.BACKUP_PATCH_MINFILESIZE)),
    @Profiled
    BACKUP_PRIORITY("backup.priority", Integer.class, new Validators.MinMaxIntValidator(1, 6, 4)),
    @Profiled
    BACKUP_PROGRESS_SIZE_ENABLED("backup.progress.size.enabled", Boolean.class, true),
    /** size bytes that has to be transferred since last progress event to send a new progress event (based on transferred bytes) */
    BACKUP_PROGRESS_SIZE_THRESHOLD("backup.progress.size.threshold", Long.class, new Validators.MinMaxLongValidator(0, Long.MAX_VALUE, 500000L)),
    @Profiled
    BACKUP_SEGMENT_LIMIT("backup.segment_limit", Integer.class, new Validators.MinMaxIntValidator(1, 500000, 10)),
    @Profiled
    BACKUP_SEGMENTED_BACKUP("backup.segmented_backup", Boolean.class, false),
    @Profiled
    BACKUP_SEGMENTED_LOOP("backup.segmented.loop", Boolean.class, true),
    /** if to run backup in background */
    BACKUP_THREADING_BACKGROUND("backup.threading.background", Boolean.class, false),
    INDEXDB_PRAGMAS("indexdb.pragmas", String.class, Defaults.INDEXDB_PRAGMAS),
    /** how much records merged into the index */
    INDEXDB_TRANSACTIONSIZE("indexdb.transactionsize", Integer.class, new Validators.MinMaxIntValidator(1, Integer.MAX_VALUE, 200000)),
    INDEXDB_UNIONBATCHSIZE("indexdb.unionbatchsize", Integer.class, new Validators.MinMaxIntValidator(1, Integer.MAX_VALUE, 100)),
    /** minimum available disk space to download update */
    UPDATE_REQUIRED_DISKSPACE("update.required.diskspace", Integer.class, new Validators.MinMaxIntValidator(0, 500000, 500)),
    SERVICE_RPC_SERVER_ADDRESS("service.rpc-server.address", String.class, "127.0.0.1"),
    SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS("service.rpc-server.allowcustomaccess", Boolean.class, false),
    SERVICE_RPC_SERVER_ALLOWSPACCESS("service.rpc-server.allowspaccess", Boolean.class, true),
    SERVICE_RPC_SERVER_BINDALL("service.rpc-server.bindall", Boolean.class, true),
    SERVICE_RPC_SERVER_LOCALHOST_PORT("service.rpc-server.localhost.port", Integer.class, new Validators.MinMaxIntValidator(1, 65535, 9092)),
    SERVICE_RPC_SERVER_PASS("service.rpc-server.pass", String.class, ""),
    SERVICE_RPC_SERVER_PORT("service.rpc-server.port", Integer.class, new Validators.MinMaxIntValidator(1, 65535, 9091)),
    SERVICE_RPC_SERVER_START("service.rpc-server.start", Boolean.class, false),
    SERVICE_RPC_SERVER_USER("service.rpc-server.user", String.class, ""),
    RUNNER_MESSAGE_LEVEL("runner.message.level", Integer.class, new Validators.MinMaxIntValidator(0, 3, 0)),
    RUNNER_MESSAGE_TEXT("runner.message.text", String.class, ""),
    RUNNER_MESSAGE_TIMESTAMP("runner.message.timestamp", Long.class, new Validators.MinMaxLongValidator(Long.MIN_VALUE, Long.MAX_VALUE, 0L)),
    DR_BACKUP("dr.backup", Boolean.class, false),
    DR_DISK_BACKUP("dr.disk.backup", Boolean.class, false),
    DR_DISK_BACKUP_PATH("dr.disk.backup.path", String.class, "/Backups/Export/Snapshot-Backup"),
    DR_DISK_BACKUP_VERIFY("dr.disk.backup.verify", Boolean.class, true),
    DR_DISK_RESTORE_PATH("dr.disk.restore.path", String.class, "/Backups/Import/Snapshot-Restore"),
    DR_DISK_RESTORE_SHOW("dr.disk.restore.show", Boolean.class, false),
    DR_SERVER_BACKUP("dr.server.backup", Boolean.class, false),
    DR_SERVER_BACKUP_ADDRESS("dr.server.backup.address", String.class, ""),
    /**
     * Unlike the service ports, whose range starts at 1, the ports in this group start at 0.
     */
    DR_SERVER_BACKUP_PORT("dr.server.backup.port", Integer.class, new Validators.MinMaxIntValidator(0, 65535, 8443)),
    DR_SERVER_BACKUP_USE_PROXY("dr.server.backup.use.proxy", Boolean.class, false),
    DR_SERVER_RECOVER_ADDRESS("dr.server.recover.address", String.class, ""),
    DR_SERVER_RECOVER_PORT("dr.server.recover.port", Integer.class, new Validators.MinMaxIntValidator(0, 65535, 8443)),
    DR_SERVER_RESTORE("dr.server.restore", Boolean.class, false),
    DR_SERVER_RESTORE_USE_PROXY("dr.server.restore.use.proxy", Boolean.class, false),
    @Profiled
    BACKUP_NOCOMPRESSION_FILTER("backup.nocompression.filter", String.class, "*.zip;*.cab;*.jpg;*.gif;*.png;*.mp3;*.mp4;*.mpg;*.mkv;*.rar;*.7z;*.gz;*.bz2;*.rpm"),
    @Profiled
    BACKUP_NOCOMPRESSION_FILTER_ON("backup.nocompression.filter.on", Boolean.class, true),
    /** Limit tx traffic */
    CONNECTION_TX_LIMIT_ON("connection.tx.limit.on", Boolean.class, false),
    CONNECTION_TX_LIMIT("connection.tx.limit", Integer.class, new Validators.MinMaxIntValidator(1, 10000, 5)),
    PLUGINS_ENABLED_UID("plugins.enabled.uid."),
    PROFILING_ON("profiling.on");

    private static Map<String, Object> settingsContainer;

    /**
     * An user setting exception indicating that an user setting could not be found.
     */
    public static class UserSettingNotFoundException extends IllegalArgumentException {
        /**
         * Constructs an UserSettingNotFoundException with the specified detail message. A detail message is a String that describes this
         * particular exception.
         *
         * @param key the offending key of the user setting.
         */
        public UserSettingNotFoundException(final String key) {
            super("UserSetting with key " + "\"" + key + "\"" + " not found");
        }
    }

    public static final String SCHEDULER_SETTINGS_PREFIX = "scheduler.";

    /**
     * Shared blank value. The constructor maps every blank String default to this instance.
     */
    public static final String NOT_DEFINED = "";

    private final String key;
    private final Class<?> type;
    private final Validator<?> validator;

    /**
     * @param key          the key that identifies the user settings value
     * @param type         the type of the user settings value
     * @param defaultValue the fall back/default value of the user settings value
     */
    UserSetting(final String key, final Class<Boolean> type, final boolean defaultValue) {
        // Boxes the primitive, so the generic constructor below receives a non-null Boolean
        // default.
        this(key, type, Boolean.valueOf(defaultValue));
    }

    /**
     * @param key          the key that identifies the user settings value
     * @param type         the type of the user settings value
     * @param defaultValue the fall back/default value of the user settings value
     */
    <T> UserSetting(final String key, final Class<T> type, final T defaultValue) {
        // Through this constructor every setting gets a non-null default, which getDefaultValue
        // and the null-container getters return.
        if (defaultValue == null)
            throw new ArgumentNullException("defaultValue");

        // Remove duplicates "" instances
        T defVal = defaultValue;
        // String literals are interned, so a literal "" default already is NOT_DEFINED and skips
        // this test. A blank default built some other way, or one of only spaces such as "  ", is
        // replaced by the shared NOT_DEFINED instance. Afterwards every blank String default is
        // that one object, so a reference comparison with NOT_DEFINED finds all of them, and a
        // whitespace-only default reads back as empty.
        if (defVal != NOT_DEFINED && defVal instanceof String && ((String) defVal).trim().length() == 0)
            defVal = (T) NOT_DEFINED;

        this.key = key;
        this.type = type;
        // The default is kept only inside the validator. getDefaultValue recovers it by validating
        // null.
        this.validator = new Validators.DefaultValidator<>(defVal);
    }

    <T> UserSetting(final String key, final Class<T> type, final Validator<T> validator) {
        // In the MinMax validators below, the last argument is the default. For example,
        // BACKUP_MAX_RETRY accepts 0 to 100 and defaults to 4, and the -1 defaults match the "-1:
        // not set" notes on the timestamp settings.
        if (validator == null)
            throw new ArgumentNullException("validator");

        this.key = key;
        this.type = type;
        this.validator = validator;
    }


    /**
     * @param key the {@link #getKey() key}
     */
    UserSetting(final String key) {
        // Key-only settings are typed as String and default to NOT_DEFINED.
        this(key, String.class, NOT_DEFINED);
    }

    /**
     * @param key the key identifying a key of an user setting
     * @return the user setting identified by the specified <code>key</code>.
     */
    public static UserSetting valueOfKey(final String key) {
        // A null key is rejected up front instead of failing inside toUpperCase.
        if (key == null)
            throw new ArgumentNullException("key");
        try {
            // first try UPPERCASE ENUM
            final char[] tmp = key.toUpperCase().trim().toCharArray();
            for (int i = 0; i < tmp.length; i++) {
                switch (tmp[i]) {
                    case '.':
                    case '-':
                        tmp[i] = '_';
                        break;
                }
            }
            // valueOf throws IllegalArgumentException when no constant has that name. That
            // exception is caught below, and the lookup falls back to the key scan.
            final UserSetting result = (UserSetting) valueOf(new String(tmp));
            if (result != null)
                return result;
        } catch (final IllegalArgumentException iae) {
            // fall back: search for enum with that key
        }
        // The scan compares each key ignoring case, so a key whose text does not mirror its
        // constant name still resolves. The trimmed key is also what the exception message
        // reports.
        String trimmedKey = key.trim();
        for (final UserSetting s : values()) {
            if (s.key.equalsIgnoreCase(trimmedKey))
                return s;
        }

        // if we did not find it, throw an exception.
        throw new UserSettingNotFoundException(trimmedKey);
    }

    /**
     * Returns the key of the user setting.
     *
     * @return the key that identifies the user setting
     */
    @Override
    public String getKey() {
        return key;
    }

    /**
     * Returns the current value of the user setting formatted as a string. This value is not necessarily the default value, since it may
     * be changed by an user or whatsoever.
     *
     * @param settingsContainer the settings to read from
     * @return the current value of the user setting.
     */
    public String getStringValue(final Map<String, Object> settingsContainer) {
        return Cast.format(getValue(settingsContainer));
    }

    /**
     * Returns the type of the value of the user setting.
     *
     * @return the type of the value
     */
    @Override
    public final Class<?> getType() {
        return type;
    }

    /**
     * Returns the default value of this user setting
     *
     * @return the default value of this user setting
     */
    @Override
    public Object getDefaultValue() {
        // A null input means "not set". The default is whatever the validator returns for null,
        // and the getters return that same value when the container is null.
        return typedValidate(null);
    }

    /**
     * Returns the current value of the user setting.
     *
     * @param settingsContainer the settings to read from
     * @return the current value of the user setting
     */
    public Object getValue(final Map<String, Object> settingsContainer) {
        // A null container reads as the default instead of failing.
        if (settingsContainer == null)
            return validate(null);
        else
            return getValue(settingsContainer, type);
    }

    /**
     * Returns the value of the user setting as a boolean.
     *
     * @param settingsContainer the settings to read from
     * @return the value of the user setting
     */
    public boolean getBoolean(final Map<String, Object> settingsContainer) {
        return Cast.toBoolean(getValue(settingsContainer));
    }

    /**
     * Returns the value of the user setting as a boolean.
     *
     * @param settingsContainer the settings to read from
     * @param defaultValue      the default value to return
     * @return the value of the user setting.
     */
    public boolean getBoolean(final Map<String, Object> settingsContainer, final boolean defaultValue) {
        final Boolean result = getValue(settingsContainer, Boolean.class, defaultValue);
        return result != null ? result : false;
    }

    /**
     * Returns the value of the user setting as an int.
     *
     * @param settingsContainer the settings to read from
     * @return the value of the user setting
     */
    public int getInt(final Map<String, Object> settingsContainer) {
        return Cast.toInt(getValue(settingsContainer));
    }

    /**
     * Returns the value of the user setting as a long.
     *
     * @param settingsContainer the settings to read from
     * @return the value of the user setting
     */
    public long getLong(final Map<String, Object> settingsContainer) {
        return Cast.toLong(getValue(settingsContainer));
    }

    /**
     * Returns the value of the user setting as an int.
     *
     * @param settingsContainer the settings to read from
     * @param defaultValue      the default value to return
     * @return the value of the user setting.
     */
    public int getInt(final Map<String, Object> settingsContainer, final int defaultValue) {
        final Integer result = getValue(settingsContainer, Integer.class, defaultValue);
        return result != null ? result : 0;
    }

    /**
     * Returns the value of the user setting as a string.
     *
     * @param settingsContainer the settings to read from
     * @return the value of the user setting
     */
    public String getString(final Map<String, Object> settingsContainer) {
        return Cast.toString(getValue(settingsContainer));
    }

    /**
     * Returns the value of the user setting as a string.
     *
     * @param settingsContainer the settings to read from
     * @param defaultValue      the default value to return
     * @return the value of the user setting.
     */
    public String getString(final Map<String, Object> settingsContainer, final String defaultValue) {
        // Like the three-argument getValue, this overload skips the validator.
        return getValue(settingsContainer, String.class, defaultValue);
    }

    /**
     * Returns the current value of the specified user setting. This value is not necessarily the default value, since it may be changed by
     * an user or whatsoever.
     *
     * @param settingsContainer the settings to read from
     * @param asType            the desired type of the value
     * @return the current value of the specified user setting. The result is cast to the specified object type.
     */
    public <T> T getValue(final Map<String, Object> settingsContainer, final Class<T> asType) {
        // The stored value is cast to asType, then handed to a validator built for the setting's
        // own type. asType should therefore be that type, because the unchecked cast in
        // typedValidate does not catch a mismatch. A missing key makes map.get return null, which
        // takes this same path.
        if (settingsContainer == null)
            return typedValidate(null);
        else
            return typedValidate(Cast.cast(settingsContainer.get(key), asType));
    }


    /**
     * Returns the value of the user setting, or the given default if it is not set.
     *
     * @param settingsContainer the settings to read from
     * @param asType            the desired type of the value
     * @param defaultValue      the default value to return
     * @return the value of the user setting.
     */
    public <T> T getValue(final Map<String, Object> settingsContainer, final Class<T> asType, final T defaultValue) {
        // This overload never consults the validator. A stored value outside the setting's range
        // comes back unchanged. Only a null container, a missing key or a stored value that casts
        // to null yields defaultValue. Use the getters without a default argument when the
        // validator's handling and the setting's own default are wanted.
        if (settingsContainer == null || !settingsContainer.containsKey(key))
            return defaultValue;

        final T result = Cast.cast(settingsContainer.get(key), asType);
        return result != null ? result : defaultValue;
    }

    /**
     * true if user setting is set
     *
     * @param settingsContainer the settings to check
     * @return true if the key is present
     */
    public boolean isDefined(final Map<String, Object> settingsContainer) {
        // Unlike the getters, a null container is not treated as empty here, and containsKey on it
        // throws NullPointerException.
        return settingsContainer.containsKey(key);
    }

    /**
     * @param settings the user settings to check
     * @return true if this setting is profiled in the given settings
     */
    public boolean isProfiled(final UserSettings settings) {
        return settings.isProfiled(key);
    }

    /**
     * Changes the specified value of the user setting.
     *
     * @param settingsContainer the settings to write to
     * @param value             the new value of the user setting.
     * @return the previous value of the user setting.
     */
    public Object setValue(final Map<String, Object> settingsContainer, final Object value) {
        // The previous value is read before the put, so the method returns what the getters would
        // have returned (the validated value or the default), not the raw stored object. The new
        // value is cast to the setting's type and validated before it is stored, so values written
        // through this method have always passed the validator. Unlike getValue, a null container
        // is not accepted here.
        Object result = getValue(settingsContainer);
        settingsContainer.put(key, validate(Cast.cast(value, type)));
        return result;
    }

    private <T> T typedValidate(T value) {
        // Unchecked cast. Each constructor builds the validator for the same T as the setting's
        // type, and this cast relies on that.
        return ((Validator<T>) validator).validate(value);
    }

    @Override
    public Object validate(Object value) {
        return typedValidate(value);
    }

    /**
     * Returns the {@link Validator} that is used from the setting
     *
     * @return the {@link Validator}
     */
    public Validator<?> getValidator() {
        return validator;
    }

}
