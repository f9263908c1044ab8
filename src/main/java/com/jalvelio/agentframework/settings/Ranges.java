package com.jalvelio.agentframework.settings;

/** Collection of constrained Range values for various options */
public final class Ranges
{
	/** Priority levels, valid range */
	public static final int BACKUP_PRIORITY_MIN = 1;

	/**
	 * Priority is accepted from 1 to 6 inclusive.
	 */
	public static final int BACKUP_PRIORITY_MAX = 6;

	/** Required diskspace to allow update */
	public static final int UPDATE_REQUIRED_DISKSPACE_MIN = 0;

	public static final int UPDATE_REQUIRED_DISKSPACE_MAX = 500000;

	/** Backup compression level */
	public static final int BACKUP_COMPRESSION_LEVEL_MIN = 0;

	public static final int BACKUP_COMPRESSION_LEVEL_MAX = 3;

	/** Maximum amount of concurrent devices */
	public static final int MAXIMUM_CONCURRENT_DEVICES_MIN = 1;

	/**
	 * Integer.MAX_VALUE leaves the device count without a practical upper bound.
	 */
	public static final int MAXIMUM_CONCURRENT_DEVICES_MAX = Integer.MAX_VALUE;

	/** Backup max retries */
	public static final int BACKUP_MAX_RETRY_MIN = 0;

	public static final int BACKUP_MAX_RETRY_MAX = 100;

	/** Connection retries delay */
	public static final int CONNECTION_RETRIES_DELAY_MIN = 3000;

	public static final int CONNECTION_RETRIES_DELAY_MAX = 600000;

	/** Connection timeout */
	public static final int CONNECTION_TIMEOUT_MIN = 10000;

	public static final int CONNECTION_TIMEOUT_MAX = 3600000;

	/** Application Memory limit */
	public static final int APPLICATION_MEMORY_MIN = 64;

	public static final int APPLICATION_MEMORY_MAX = 65536;

	/** Start of the Patch no-cache algorithm */
	public static final int PATCH_NOCACHE_ALGO_START_MIN = 2;

	public static final int PATCH_NOCACHE_ALGO_START_MAX = 512000;

	/** Log deletion days */
	public static final int LOG_DELETEOLD_DAYS_MIN = 1;

	public static final int LOG_DELETEOLD_DAYS_MAX = 3640;

	/** Throttling slot length */
	public static final int BACKUP_THROTTLE_SLOTLENGTH_MIN = 15;

	public static final int BACKUP_THROTTLE_SLOTLENGTH_MAX = 1440;

	/** RPC server localhost port */
	public static final int SERVICE_RPC_SERVER_LOCALHOST_PORT_MIN = 1;

	public static final int SERVICE_RPC_SERVER_LOCALHOST_PORT_MAX = 65535;

	/**
	 * RPC server port, 1 to 65535; port 0 is excluded.
	 */
	public static final int SERVICE_RPC_SERVER_PORT_MIN = 1;

	public static final int SERVICE_RPC_SERVER_PORT_MAX = 65535;

	/** Disaster-Recovery server backup port */
	public static final int DR_SERVER_BACKUP_PORT_MIN = 0;

	/**
	 * The lower bound of 0 above differs from the service ports, which start at 1.
	 */
	public static final int DR_SERVER_BACKUP_PORT_MAX = 65535;

	/** Disaster-Recovery server recover port */
	public static final int DR_SERVER_RECOVER_PORT_MIN = 0;

	public static final int DR_SERVER_RECOVER_PORT_MAX = 65535;

	/** Security Last-Level validity */
	public static final int SECURITY_LAST_LEVEL_MIN = 0;

	public static final int SECURITY_LAST_LEVEL_MAX = 2;

	/** Agent's localhost port */
	public static final int SERVICE_PORT_MIN = 1;
	public static final int SERVICE_PORT_MAX = 65535;

	/** Agent's RMI port */
	public static final int SERVICE_RMI_PORT_MIN = 1;
	public static final int SERVICE_RMI_PORT_MAX = 65535;

	/** Account backup limit */
	public static final int BACKUP_ACCOUNT_HARD_LIMIT_MIN = 0;
	/**
	 * Zero is inside the range, and it is also the default both account limits use.
	 */
	public static final int BACKUP_ACCOUNT_HARD_LIMIT_MAX = Integer.MAX_VALUE;

	/**
	 * Same bounds as the hard limit above.
	 */
	public static final int BACKUP_ACCOUNT_LIMIT_MIN = 0;
	public static final int BACKUP_ACCOUNT_LIMIT_MAX = Integer.MAX_VALUE;

	/** Compression thread count, bounded by three times the processor count */
	public static final int COMPRESSION_THREAD_COUNT_MIN = 0 - processorCount()*3;
	/**
	 * Both bounds are fixed once, at class initialisation. With 4 processors the range is -12 to
	 * 12; the minimum is the negated maximum, so negative counts pass.
	 */
	public static final int COMPRESSION_THREAD_COUNT_MAX = processorCount()*3;

	/** Runner message level */
	public static final int RUNNER_MESSAGE_LEVEL_MIN = 0;
	public static final int RUNNER_MESSAGE_LEVEL_MAX = 3;

	/**
	 * These bounds span every long, so no value lies outside them.
	 */
	public static final long BACKUP_LAST_CREATED_MIN = Long.MIN_VALUE;
	public static final long BACKUP_LAST_CREATED_MAX = Long.MAX_VALUE;

	public static final long ASYNC_STREAMS_SIZE_THRESHOLD_MIN = 0;
	/**
	 * 100*1024 = 102400.
	 */
	public static final long ASYNC_STREAMS_SIZE_THRESHOLD_MAX = 100*1024;

	/**
	 * 128*1024 = 131072 at the low end, with no upper bound.
	 */
	public static final long CONNECTION_POOL_SIZE_MIN = 128*1024;
	public static final long CONNECTION_POOL_SIZE_MAX = Long.MAX_VALUE;

	public static final long RUNNER_MESSAGE_TIMESTAMP_MIN = Long.MIN_VALUE;
	public static final long RUNNER_MESSAGE_TIMESTAMP_MAX = Long.MAX_VALUE;

	/**
	 * Clamps current into min..max and expects min <= max; for example (70000, 1, 65535) gives
	 * 65535 and (0, 1, 65535) gives 1.
	 */
	public static int enforceValidRange(int current, int min, int max)
	{
		if (current < min)
		{
			return min;
		}
		else if (current > max)
		{
			return max;
		}
		return current;
	}

	/**
	 * Called while the static constants above are initialised.
	 */
	private final static int processorCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}
}
