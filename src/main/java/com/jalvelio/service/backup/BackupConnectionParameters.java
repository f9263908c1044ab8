/*
 * Holds the validated settings used for backup connections, plus static helpers that link a
 * throttle speed, the number of devices sending at once and the connection timeout. The
 * constructor rejects fewer than one device or a timeout under 10 seconds. The helpers let
 * SafeBackupConnectionParametersCalculator lower concurrency or lengthen the timeout until the
 * slowest scheduled speed can still carry the traffic. log writes every setting at debug level and
 * returns this so it can be chained.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.online.NetworkUtilisationProvider;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupConnectionParameters {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConnectionParameters.class);

    /**
     * The helpers assume every device must move one 64 KiB chunk within the timeout, and the
     * factor of 2 doubles the bandwidth that requires.
     */
    private static final double SAFETY_FACTOR = 2.0;
    private static final double CONNECTION_CHUNK_SIZE_IN_BYTES = 64D * 1024;
    static final int MINIMUM_SPEED_LIMIT_BYTES_PER_SECOND = 1024;
    static final int MAXIMUM_HEARTBEAT_TIMEOUT_IN_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

    private final int connectionTimeoutInMillis;
    private final int maximumConcurrentDevices;
    private final int retryDelayInMillis;
    private final int maximumRetryCount;
    private final long connectionPoolSize;
    private final OioConnectionParameters oioConnectionParameters;

    private final NetworkUtilisationProvider networkUtilisationProvider;

    public BackupConnectionParameters(
            int connectionTimeoutInMillis,
            int maximumConcurrentDevices,
            int retryDelayInMillis,
            int maximumRetryCount,
            long connectionPoolSize,
            OioConnectionParameters oioConnectionParameters,
            NetworkUtilisationProvider networkUtilisationProvider
    ) {
        // Throws IllegalArgumentException when there is not at least one device or the timeout is
        // under 10 000 ms.
        Preconditions.checkArgument(maximumConcurrentDevices >= 1, "maximumConcurrentDevices must be non-negative");
        Preconditions.checkArgument(connectionTimeoutInMillis >= TimeUnit.SECONDS.toMillis(10), "connectionTimeoutInMillis must be greater or equal to 10 seconds");
        this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        this.maximumConcurrentDevices = maximumConcurrentDevices;
        this.retryDelayInMillis = retryDelayInMillis;
        this.maximumRetryCount = maximumRetryCount;
        this.connectionPoolSize = connectionPoolSize;
        this.oioConnectionParameters = oioConnectionParameters;
        this.networkUtilisationProvider = networkUtilisationProvider;
    }

    public int getConnectionTimeoutInMillis() {
        return connectionTimeoutInMillis;
    }

    public int getMaximumConcurrentDevices() {
        return maximumConcurrentDevices;
    }

    public int getRetryDelayInMillis() {
        return retryDelayInMillis;
    }

    public int getMaximumRetryCount() {
        return maximumRetryCount;
    }

    /**
     * A quarter of the timeout, capped at 5000 ms. A 10 000 ms timeout gives 2500 ms and 60 000 ms
     * gives 5000 ms. Because the constructor requires at least 10 000 ms, the result is never
     * below 2500 ms.
     */
    public int getHeartbeatTimeoutInMillis() {
        return Math.min(connectionTimeoutInMillis / 4 , MAXIMUM_HEARTBEAT_TIMEOUT_IN_MILLIS);
    }

    public long getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public OioConnectionParameters getOioConnectionParameters() {
        return oioConnectionParameters;
    }

    public NetworkUtilisationProvider getNetworkUtilisationProvider() {
        return networkUtilisationProvider;
    }

    /**
     * Bytes per second needed so every device can send one chunk, doubled, within the timeout.
     * Example: 4 devices at 10 000 ms gives 2 * 65536 * 4 / 10 = 52428.8, rounded up to 52429.
     * toSeconds truncates, so 15 500 ms counts as 15 s.
     */
    public static int minimumSafeSpeedLimit(int maximumConcurrentDevices, int connectionTimeoutInMillis) {
        return (int) Math.ceil(
                SAFETY_FACTOR * CONNECTION_CHUNK_SIZE_IN_BYTES * maximumConcurrentDevices / TimeUnit.MILLISECONDS.toSeconds(connectionTimeoutInMillis)
        );
    }

    /**
     * The whole-second timeout at which a single device is safe at this speed, returned in
     * milliseconds. Example: 1024 bytes/s gives ceil(131072 / 1024) = 128 s, so 128 000 ms. The
     * callers here pass values from safeSpeed, so 128 000 ms is the largest result they get.
     */
    static int minimumSafeConnectionTimeout(long speedLimit) {
        return (int) TimeUnit.SECONDS.toMillis(
                (long) Math.ceil(
                        SAFETY_FACTOR * CONNECTION_CHUNK_SIZE_IN_BYTES / speedLimit
                )
        );
    }

    /**
     * Raises any speed below 1024 bytes/s to 1024, including zero and negative values, so the
     * divisions above never divide by zero.
     */
    static long safeSpeed(long speed) {
        return Math.max(MINIMUM_SPEED_LIMIT_BYTES_PER_SECOND, speed);
    }

    /**
     * The pool size is logged as a formatted byte size, and every other value as a plain number.
     */
    public BackupConnectionParameters log() {
        LOGGER.debug("Connection timeout set to {} milliseconds", getConnectionTimeoutInMillis());
        LOGGER.debug("Maximum concurrent devices set to {}", getMaximumConcurrentDevices());
        LOGGER.debug("Connection retry delay set to {} milliseconds", getRetryDelayInMillis());
        LOGGER.debug("Maximum retry count set to {}", getMaximumRetryCount());
        LOGGER.debug("Connection heartbeat timeout set to {} milliseconds", getHeartbeatTimeoutInMillis());
        LOGGER.debug("Connection pool size set to {}", BytesToSize.format(getConnectionPoolSize()));
        return this;
    }
}
