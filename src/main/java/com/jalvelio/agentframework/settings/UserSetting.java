/*
 * Defines each known setting as an enum constant that carries its text key, its value type and a
 * validator holding its default. Callers pass in a map from key to raw value: the read methods
 * fetch the entry by key, cast it with Cast to the declared or requested type and run it through
 * the validator, while the overloads that take an explicit default skip the validator. setValue
 * writes the validated value back into the same map. valueOfKey maps a text key back to its
 * constant, trying the enum name first and then the key.
 */
package com.jalvelio.agentframework.settings;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.setting.Validator;
import com.jalvelio.util.setting.Validators;
import com.jalvelio.util.type.Cast;
import com.jalvelio.util.type.HourMinute;

import java.util.Map;

/**
 * Unique Id's of user/global settings that are shared between all execution modes,
 * either they are always global or, when annotated with {@link Profiled},
 * they may become device-specific
 */
public enum UserSetting implements Option<Object>
{
	/**
	 * Constants use one of three forms: a validator built from a min, a max and a default, usually
	 * taken from Ranges; a plain default wrapped in a DefaultValidator; or only a key, which makes
	 * a String setting with the NOT_DEFINED default.
	 */
	APPLICATION_MEMORY("application.memory", Integer.class, new Validators.MinMaxIntValidator(Ranges.APPLICATION_MEMORY_MIN, Ranges.APPLICATION_MEMORY_MAX, 1024)),
	@Profiled BACKUP_CACHE_RETRIEVAL_ENABLED("backup.cache.retrieval.enabled", Boolean.class, true),
	@Profiled BACKUP_ENABLE_VSS("backup.enable.vss", Boolean.class, true),
	@Profiled BACKUP_MAX_RETRY("backup.max_retry", Integer.class, new Validators.MinMaxIntValidator(Ranges.BACKUP_MAX_RETRY_MIN, Ranges.BACKUP_MAX_RETRY_MAX, 10)),
	@Profiled CONNECTION_RETRIES_DELAY("connection.retries.delay", Integer.class, new Validators.MinMaxIntValidator(Ranges.CONNECTION_RETRIES_DELAY_MIN, Ranges.CONNECTION_RETRIES_DELAY_MAX, 60000)),
	@Profiled CONNECTION_TIMEOUT("connection.timeout", Integer.class, new Validators.MinMaxIntValidator(Ranges.CONNECTION_TIMEOUT_MIN, Ranges.CONNECTION_TIMEOUT_MAX, 60000)),
	@Profiled EXCHANGE_MAILBOX_DATABASE_CHECK_ENABLED("exchange.mailbox.database.check.enabled", Boolean.class, true),
	MAXIMUM_CONCURRENT_DEVICES("maximum.concurrent.devices", Integer.class, new Validators.MinMaxIntValidator(Ranges.MAXIMUM_CONCURRENT_DEVICES_MIN, Ranges.MAXIMUM_CONCURRENT_DEVICES_MAX, 4)),
	@Profiled VSS_BACKUP_TYPE("vss.backup.type", String.class, "FULL"),
	BACKUP_ACCOUNT_HARD_LIMIT("backup.account.hard.limit", Integer.class, new Validators.MinMaxIntValidator(Ranges.BACKUP_ACCOUNT_HARD_LIMIT_MIN, Ranges.BACKUP_ACCOUNT_HARD_LIMIT_MAX, 0)),
	BACKUP_ACCOUNT_LIMIT("backup.account.limit", Integer.class, new Validators.MinMaxIntValidator(Ranges.BACKUP_ACCOUNT_LIMIT_MIN, Ranges.BACKUP_ACCOUNT_LIMIT_MAX, 0)),
	BACKUP_ENABLE_JUNCTIONPOINTS("backup.enable.junctionpoints", Boolean.class, true),
	BACKUP_EXCLUSION_FILTERS_SPEC("backup.exclusion.filters.spec", String.class, ""),
	BACKUP_EXCLUSION_FOLDERS_SPEC("backup.exclusion.folders.spec", String.class, ""),
	BACKUP_LAST_CREATED("backup.last.created", Long.class, new Validators.MinMaxLongValidator(Ranges.BACKUP_LAST_CREATED_MIN, Ranges.BACKUP_LAST_CREATED_MAX, -1L)),
	BACKUP_RETRY_FAILED("backup.retry.failed", Boolean.class, false),
	@Profiled SCHEDULER_ACTIVE("scheduler.active", Boolean.class, true),
	SCHEDULER_ADVANCEDSCHEDULE("scheduler.advancedschedule", Boolean.class, false),
	SCHEDULER_TIME("scheduler.time", HourMinute.class, Defaults.SCHEDULER_TIME),
	@Profiled BACKUP_THROTTLE_LIMITS("backup.throttle.limits", String.class, ""),
	/**
	 * This default is a fixed opaque string that is passed to the validator unchanged.
	 */
	@Profiled BACKUP_THROTTLE_SCHEDULE("backup.throttle.schedule", String.class, "1,64,AC4AAAAGFAI4ABQCBhQCOAAUAgYUAjgAFAIGFAI4ABQCBhQCOAAUAgJgAQJgAQ=="),
	BACKUP_THROTTLE_SLOTLENGTH("backup.throttle.slotlength", Integer.class, new Validators.MinMaxIntValidator(Ranges.BACKUP_THROTTLE_SLOTLENGTH_MIN, Ranges.BACKUP_THROTTLE_SLOTLENGTH_MAX, 60)),
	ROOTCA_USED("rootca.used", Boolean.class, false),
	@Profiled BACKUP_MINIMIZE_DISKUSAGE("backup.minimize.diskusage", Boolean.class, false),
	@Profiled BACKUP_WARN_WHEN_EMPTY("backup.warn.when.empty", Boolean.class, true),
	JALVELIO_LOG_DEBUG("jalvelio.log.debug", Boolean.class, false),
	@Profiled LOG_DELETEOLD("log.deleteold", Boolean.class, false),
	@Profiled LOG_DELETEOLD_DAYS("log.deleteold.days", Integer.class, new Validators.MinMaxIntValidator(Ranges.LOG_DELETEOLD_DAYS_MIN, Ranges.LOG_DELETEOLD_DAYS_MAX, 30)),
	LOG_DIR("log.dir", String.class, Defaults.LOG_DIR()),
	LOG_FLUSH("log.flush", Boolean.class, false),
	LOG_INCLUDEDATE("log.includedate", Boolean.class, false),
	LOG_LEVEL("log.level", String.class, "INFO"),
	ASYNC_STREAMS_ENABLED("async_streams.enabled", Boolean.class, true),
	ASYNC_STREAMS_SIZE_THRESHOLD("async_streams.size_threshold", Long.class, new Validators.MinMaxLongValidator(Ranges.ASYNC_STREAMS_SIZE_THRESHOLD_MIN, Ranges.ASYNC_STREAMS_SIZE_THRESHOLD_MAX, 0x3)),
	/**
	 * The bounds come from Ranges and depend on the processor count read when Ranges is
	 * initialised, so with 4 processors the allowed range is -12 to 12, around the default of 0.
	 */
	@Profiled COMPRESSION_THREAD_COUNT("compression.thread_count", Integer.class, new Validators.MinMaxIntValidator(Ranges.COMPRESSION_THREAD_COUNT_MIN, Ranges.COMPRESSION_THREAD_COUNT_MAX, 0)),
	CONNECTION_POOL_SIZE("connection.pool.size", Long.class, new Validators.MinMaxLongValidator(Ranges.CONNECTION_POOL_SIZE_MIN, Ranges.CONNECTION_POOL_SIZE_MAX, 0x1000000)),
	DB_DIR("db.dir", String.class, Defaults.DB_DIR()),
	LOCALE_LANG_CODE("locale.lang.code", String.class, ""),
	RESTORE_DEFAULT_PATH("restore.default.path", String.class, Defaults.RESTORE_DEFAULT_PATH()),
	RESTORE_EMPTY_DIRECTORIES("restore.empty.directories", Boolean.class, true),
	RESTORE_FILE_PERMISSIONS("restore.file.permissions", Boolean.class, true),
	RESTORE_ORIGINAL_LOCATION("restore.original.location", Boolean.class, false),
	RESTORE_OVERWRITES_FILES("restore.overwrites.files", Boolean.class, false),
	RESTORE_VERIFY_FILES("restore.verify.files", Boolean.class, false),
	SECURITY_LAST_LEVEL("security.last_level", Integer.class, new Validators.MinMaxIntValidator(Ranges.SECURITY_LAST_LEVEL_MIN, Ranges.SECURITY_LAST_LEVEL_MAX, 0)),
	SERVER_SETTINGS_CHANGEABLE("server.settings.changeable", Boolean.class, false),
	SERVICE_ADDRESS("service.address", String.class, "127.0.0.1"),
	SERVICE_PORT("service.port", Integer.class, new Validators.MinMaxIntValidator(Ranges.SERVICE_PORT_MIN, Ranges.SERVICE_PORT_MAX, Defaults.SERVICE_PORT())),
	SERVICE_RMI_PORT("service.rmi.port", Integer.class, new Validators.MinMaxIntValidator(Ranges.SERVICE_RMI_PORT_MIN, Ranges.SERVICE_RMI_PORT_MAX, 1234)),
	@Profiled VIEW_FILESELECT_HEBREW("view.fileselect.hebrew", Boolean.class, false),
	VIEW_FILESELECT_TYPECOLUMN("view.fileselect.typecolumn", Boolean.class, true),
	@Profiled PATCH_ENABLE_DELTA_BLOCKING("patch.enable.delta.blocking", Boolean.class, false),
	@Profiled PATCH_NOCACHE_ALGO_START("patch.nocache_algo_start", Integer.class, new Validators.MinMaxIntValidator(Ranges.PATCH_NOCACHE_ALGO_START_MIN, Ranges.PATCH_NOCACHE_ALGO_START_MAX, 1 * 1024)),
	@Profiled BACKUP_COMPRESSION_LEVEL("backup.compression.level", Integer.class, new Validators.MinMaxIntValidator(Ranges.BACKUP_COMPRESSION_LEVEL_MIN, Ranges.BACKUP_COMPRESSION_LEVEL_MAX, Defaults.BACKUP_COMPRESSION_LEVEL())),
	@Profiled BACKUP_EXTRA_MODE("backup.extra.mode", String.class, "auto"),
	BACKUP_FULL_MODE("backup.full.mode", Boolean.class, false),
	@Profiled BACKUP_PERIODIC_HISTORY_CLEANUP_ENABLED("backup.periodic.history.cleanup.enabled", Boolean.class, true),
	@Profiled BACKUP_PRIORITY("backup.priority", Integer.class, new Validators.MinMaxIntValidator(Ranges.BACKUP_PRIORITY_MIN, Ranges.BACKUP_PRIORITY_MAX, 4)),
	BACKUP_THREADING_BACKGROUND("backup.threading.background", Boolean.class, false),
	@Profiled NETWORK_SHARE_GROUP_MODE("network.share.group.mode", String.class, "SERVER"),
	@Profiled UPDATE_PERIODIC_CHECK_ENABLED("update.periodic.check.enabled", Boolean.class, true),
	UPDATE_REQUIRED_DISKSPACE("update.required.diskspace", Integer.class, new Validators.MinMaxIntValidator(Ranges.UPDATE_REQUIRED_DISKSPACE_MIN, Ranges.UPDATE_REQUIRED_DISKSPACE_MAX, 500)),
	SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS("service.rpc-server.allowcustomaccess", Boolean.class, false),
	SERVICE_RPC_SERVER_LOCALHOST_PORT("service.rpc-server.localhost.port", Integer.class, new Validators.MinMaxIntValidator(Ranges.SERVICE_RPC_SERVER_LOCALHOST_PORT_MIN, Ranges.SERVICE_RPC_SERVER_LOCALHOST_PORT_MAX, 9092)),
	SERVICE_RPC_SERVER_PASS("service.rpc-server.pass", String.class, ""),
	SERVICE_RPC_SERVER_PORT("service.rpc-server.port", Integer.class, new Validators.MinMaxIntValidator(Ranges.SERVICE_RPC_SERVER_PORT_MIN, Ranges.SERVICE_RPC_SERVER_PORT_MAX, 9091)),
	SERVICE_RPC_SERVER_USER("service.rpc-server.user", String.class, ""),
	RUNNER_MESSAGE_LEVEL("runner.message.level", Integer.class, new Validators.MinMaxIntValidator(Ranges.RUNNER_MESSAGE_LEVEL_MIN, Ranges.RUNNER_MESSAGE_LEVEL_MAX, 0)),
	RUNNER_MESSAGE_TEXT("runner.message.text", String.class, ""),
	RUNNER_MESSAGE_TIMESTAMP("runner.message.timestamp", Long.class, new Validators.MinMaxLongValidator(Ranges.RUNNER_MESSAGE_TIMESTAMP_MIN, Ranges.RUNNER_MESSAGE_TIMESTAMP_MAX, 0L)),
	DR_BACKUP("dr.backup", Boolean.class, false),
	DR_DISK_BACKUP("dr.disk.backup", Boolean.class, false),
	DR_DISK_BACKUP_PATH("dr.disk.backup.path", String.class, Defaults.DR_DISK_BACKUP_PATH()),
	DR_DISK_BACKUP_VERIFY("dr.disk.backup.verify", Boolean.class, true),
	DR_DISK_RESTORE_PATH("dr.disk.restore.path", String.class, Defaults.DR_DISK_RESTORE_PATH()),
	DR_DISK_RESTORE_SHOW("dr.disk.restore.show", Boolean.class, false),
	DR_SERVER_BACKUP("dr.server.backup", Boolean.class, false),
	DR_SERVER_BACKUP_ADDRESS("dr.server.backup.address", String.class, ""),
	DR_SERVER_BACKUP_PORT("dr.server.backup.port", Integer.class, new Validators.MinMaxIntValidator(Ranges.DR_SERVER_BACKUP_PORT_MIN, Ranges.DR_SERVER_BACKUP_PORT_MAX, 8443)),
	DR_SERVER_BACKUP_USE_PROXY("dr.server.backup.use.proxy", Boolean.class, false),
	DR_SERVER_RECOVER_ADDRESS("dr.server.recover.address", String.class, ""),
	DR_SERVER_RECOVER_PORT("dr.server.recover.port", Integer.class, new Validators.MinMaxIntValidator(Ranges.DR_SERVER_RECOVER_PORT_MIN, Ranges.DR_SERVER_RECOVER_PORT_MAX, 8443)),
	DR_SERVER_RESTORE("dr.server.restore", Boolean.class, false),
	DR_SERVER_RESTORE_USE_PROXY("dr.server.restore.use.proxy", Boolean.class, false),
	WIB_ALL_CRITICAL("wib.all.critical", Boolean.class, false),
	WIB_DUMP_CLEANUP("wib.dump.cleanup", Boolean.class, false),
	WIB_DUMP_TARGET("wib.dump.target", String.class, ""),
	CONNECTION_TX_LIMIT_ON("connection.tx.limit.on", Boolean.class, false),
	/**
	 * The range 1 to 10000 is written here as literals and has no matching Ranges constants.
	 */
	CONNECTION_TX_LIMIT("connection.tx.limit", Integer.class, new Validators.MinMaxIntValidator(1, 10000, 5)),
	/**
	 * Key-only form: the key ends in a dot, so valueOfKey can match it only through its
	 * key-comparison fallback.
	 */
	PLUGINS_ENABLED_UID("plugins.enabled.uid."),
	PROFILING_ON("profiling.on"),;

	/** Prefix of the keys of the scheduler settings */
	public static final String SCHEDULER_SETTINGS_PREFIX = "scheduler.";
	/** Placeholder for non-defined settings */
	public static final String NOT_DEFINED = "";

	/**
	 * Text key under which the value is stored in a settings map and matched case-insensitively by
	 * valueOfKey.
	 */
	private final String key;

	/** Settings value type */
	private final Class<?> type;

	/**
	 * Each constant has exactly one validator; it gives the default when asked to validate null
	 * and checks every value that getValue and setValue pass through.
	 */
	private final Validator<?> validator;

	private static Map<String, Object> settingsContainer;

	/**
	 * Delegates to the default-value constructor, so the setting is typed String and defaults to
	 * NOT_DEFINED.
	 */
	UserSetting(String key)
	{
		this(key, String.class, NOT_DEFINED);
	}

	@SuppressWarnings("unchecked")
	<T> UserSetting(String key, Class<T> type, T defaultValue)
	{
		// A null default is rejected when the enum class initialises, so a mistake in the constant
		// list fails at class load instead of at first use.
		if (defaultValue == null)
		{
			throw new ArgumentNullException("defaultValue");
		}
		T defVal = defaultValue;
		// A blank or whitespace-only String default such as "  " is replaced by the shared
		// NOT_DEFINED instance, so every empty default is the same object.
		if (defVal != NOT_DEFINED && defVal instanceof String && ((String)defVal).trim().length() == 0)
		{
			defVal = (T)NOT_DEFINED;
		}
		this.key = key;
		this.type = type;
		this.validator = new Validators.DefaultValidator<>(defVal);
	}

	@SuppressWarnings("unchecked")
	<T> UserSetting(String key, Class<Boolean> type, boolean defaultValue)
	{
		// Boxes the primitive default so that boolean literals in the constant list reach the
		// generic constructor.
		this(key, type, Boolean.valueOf(defaultValue));
	}

	<T> UserSetting(String key, Class<T> type, Validator<T> validator)
	{
		// As with defaults, a missing validator fails at enum initialisation.
		if (validator == null)
		{
			throw new ArgumentNullException("validator");
		}
		this.key = key;
		this.type = type;
		this.validator = validator;
	}

	/**
	 * Returns the UserSetting enum for a settings key according to parameter {@code key}
	 *
	 * @throws UserSettingNotFoundException if thrown the text-key could not be
	 *             matched to a UserSetting
	 */
	public static UserSetting valueOfKey(String key)
	{
		if (key == null)
		{
			throw new ArgumentNullException("key");
		}
		try
		{
			// Upper-cases the key and turns '-' and '.' into '_', so "service.rpc-server.port"
			// becomes "SERVICE_RPC_SERVER_PORT" and is found by valueOf.
			final char[] tmp = key.toUpperCase().trim().toCharArray();
			for (int i = 0; i < tmp.length; i++)
			{
				switch (tmp[i])
				{
				case '-':
				case '.':
					tmp[i] = '_';
					break;

				default:
				}
			}
			// valueOf throws IllegalArgumentException instead of returning null when no constant
			// has that name, so the catch below sends the lookup on to the key comparison.
			final UserSetting result = valueOf(new String(tmp));
			if (result != null)
			{
				return result;
			}
		}
		catch (IllegalArgumentException e)
		{
			// ignored, this try of parsing the UserSetting is allowed to fail
		}

		// Fallback for keys whose converted form is not a constant name, such as
		// "plugins.enabled.uid.", which converts to "PLUGINS_ENABLED_UID_".
		key = key.trim();
		for (UserSetting s : values())
		{
			if (s.key.equalsIgnoreCase(key))
			{
				return s;
			}
		}
		// Thrown only after both lookups fail.
		throw new UserSettingNotFoundException(key);
	}

	/**
	 * @return the key
	 */
	@Override
	public String getKey()
	{
		return key;
	}

	/**
	 * Special method for accessing types that are more complex,
	 * is identical to {@code getValue()} but then formatting its result as String
	 */
	public String getStringValue(Map<String, Object> settingsContainer)
	{
		// Cast.format turns the value into text, which suits complex types such as HourMinute.
		return Cast.format(getValue(settingsContainer));
	}

	/**
	 * @return the type
	 */
	@Override
	public final Class<?> getType()
	{
		return type;
	}

	@Override
	public Object getDefaultValue()
	{
		// No default is stored in the constant; the validator produces one when asked to validate
		// null.
		return typedValidate(null);
	}

	/** Returns the value from the settings container matching this UserSetting */
	public Object getValue(Map<String, Object> settingsContainer)
	{
		if (settingsContainer == null)
		{
			// With no map, the value comes straight from the validator given null.
			return validate(null);
		}
		return getValue(settingsContainer, type);
	}

	/** Returns setting with key {@code key} casted as Boolean */
	public boolean getBoolean(Map<String, Object> settingsContainer)
	{
		return Cast.toBoolean(getValue(settingsContainer));
	}

	public boolean getBoolean(Map<String,Object> settingsContainer, boolean defaultValue)
	{
		// The default given here replaces the constant's own default; a stored value is cast but
		// never validated.
		Boolean result = getValue(settingsContainer, Boolean.class, Boolean.valueOf(defaultValue));
		return (result != null) ? result : false;
	}

	/** Returns setting with key {@code key} casted as Integer */
	public int getInt(Map<String, Object> settingsContainer)
	{
		return Cast.toInt(getValue(settingsContainer));
	}

	/** Returns setting with key {@code key} casted as Long */
	public long getLong(Map<String, Object> settingsContainer)
	{
		return Cast.toLong(getValue(settingsContainer));
	}

	/**
	 * Returns setting with key {@code key} casted as int
	 *
	 * @param defaultValue to return if the value does not
	 *            exist or it cannot be trasformed in
	 *            int.
	 */

	public int getInt(Map<String,Object> settingsContainer, int defaultValue)
	{
		// Stored values bypass the validator here, so for CONNECTION_TX_LIMIT a stored 0 comes
		// back as 0 even though its range starts at 1.
		Integer result = getValue(settingsContainer, Integer.class, Integer.valueOf(defaultValue));
		return result != null ? result : 0;
	}

	/** Returns setting with key {@code key} casted as String */
	public String getString(Map<String, Object> settingsContainer)
	{
		return Cast.toString(getValue(settingsContainer));
	}

	public String getString(Map<String,Object> settingsContainer, String defaultValue)
	{
		// Returns the caller's default when the key is absent or the cast yields null, without
		// calling the validator.
		return getValue(settingsContainer, String.class, defaultValue);
	}


	public <T> T getValue(Map<String, Object> settingsContainer, Class<T> asType)
	{
		if (settingsContainer == null)
		{
			return typedValidate(null);
		}
		// Looks the value up by key, casts it to asType and passes it to this setting's validator;
		// a missing key gives null, which the validator handles.
		return typedValidate(Cast.cast(settingsContainer.get(key), asType));
	}

	public <T> T getValue(Map<String,Object> settingsContainer, Class<T> asType, T defaultValue)
	{
		// Returns the caller's default both when the map is null and when the key is absent.
		if (settingsContainer == null || !settingsContainer.containsKey(key))
		{
			return defaultValue;
		}
		T result = Cast.cast(settingsContainer.get(key), asType);
		return (result != null) ? result : defaultValue;
	}

	public boolean isDefined(Map<String, Object> settingsContainer)
	{
		// Reports whether the key is present in the map, whatever its value.
		return settingsContainer.containsKey(key);
	}

	/** @see UserSettings#isProfiled(String) */
	public boolean isProfiled(UserSettings settings)
	{
		// The answer comes from the settings object by key, not from the Profiled annotation on
		// the constant.
		return settings.isProfiled(key);
	}


	public Object setValue(Map<String, Object> settingsContainer, Object value)
	{
		// The previous value is read before the write, so the caller gets the old effective value,
		// which is the validator's default if none was stored.
		final Object result = getValue(settingsContainer);
		// The new value is cast to the declared type and validated before it is stored, so the map
		// holds the value the validator returns, not the raw input.
		settingsContainer.put(key, validate(Cast.cast(value, type)));
		return result;
	}

	@SuppressWarnings("unchecked")
	private <T> T typedValidate(T value)
	{
		// The cast is unchecked, so a value whose type does not match the validator's type can
		// fail with a ClassCastException inside the validator.
		return ((Validator<T>) validator).validate(value);
	}

	@Override
	public Object validate(Object value)
	{
		return typedValidate(value);
	}

	public Validator<?> getValidator()
	{
		return validator;
	}


	/**
	 * Extends IllegalArgumentException, so callers that already catch IllegalArgumentException
	 * also catch a failed key lookup.
	 */
	public static class UserSettingNotFoundException extends IllegalArgumentException
	{
		public UserSettingNotFoundException(String key)
		{
			super("UserSetting with key \"" + key + "\" not found");
		}
	}
}
