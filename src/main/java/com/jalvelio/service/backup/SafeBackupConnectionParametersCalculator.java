/*
 * Adjusts backup connection parameters so that the lowest speed in the throttle schedule can still
 * move each device's chunk within the connection timeout. With no schedule, or a schedule without
 * a minimum speed, the given parameters come back unchanged. Otherwise it first drops concurrent
 * devices one at a time. If even one device is still unsafe, it raises the timeout. The result
 * gets a provider that floors every speed it reports.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.online.NetworkUtilisation;
import com.jalvelio.backup.online.NetworkUtilisationProvider;
import com.jalvelio.shared.throttle.ThrottleSchedule;

import java.util.Optional;
import java.util.OptionalLong;

public class SafeBackupConnectionParametersCalculator {
    public BackupConnectionParameters calculate(BackupConnectionParameters parameters, BackupNetworkUtilisation networkUtilisation) {
        Optional<ThrottleSchedule> scheduleOptional = networkUtilisation.getSchedule();
        if (!scheduleOptional.isPresent()) {
            return parameters;
        }

        ThrottleSchedule schedule = scheduleOptional.get();
        OptionalLong minimumSpeedOptional = schedule.getMinimumConfiguredSpeed();
        if (!minimumSpeedOptional.isPresent()) {
            return parameters;
        }

        // Flooring at 1024 bytes/s keeps the later safety checks and timeout calculation off zero
        // or tiny speeds.
        long minimumSpeed = BackupConnectionParameters.safeSpeed(minimumSpeedOptional.getAsLong());
        int connectionTimeoutInMillis = parameters.getConnectionTimeoutInMillis();
        int maximumConcurrentDevices = parameters.getMaximumConcurrentDevices();

        // Example: at 20 000 bytes/s with a 10 000 ms timeout, 4 devices need 52429, 3 need 39322
        // and 2 need 26215. One device needs 13108, which fits, so the loop stops at 1. It never
        // goes below one device.
        while (maximumConcurrentDevices > 1
            && !isMinimumSpeedLimitSafe(minimumSpeed, connectionTimeoutInMillis, maximumConcurrentDevices)) {
            maximumConcurrentDevices--;
        }

        // Reached only when a single device is still too fast for the speed. The new timeout is
        // always longer than the current one and above 10 s, so the constructor check holds.
        // Example: 1024 bytes/s with one device at 10 000 ms needs 13108, so the timeout becomes
        // 128 000 ms.
        if (!isMinimumSpeedLimitSafe(minimumSpeed, connectionTimeoutInMillis, maximumConcurrentDevices)) {
            connectionTimeoutInMillis = BackupConnectionParameters.minimumSafeConnectionTimeout(minimumSpeed);
        }

        // Retry, pool and OIO settings are copied over unchanged, and the original network
        // utilisation provider is replaced by one reading the same schedule.
        return new BackupConnectionParameters(
                connectionTimeoutInMillis,
                maximumConcurrentDevices,
                parameters.getRetryDelayInMillis(),
                parameters.getMaximumRetryCount(),
                parameters.getConnectionPoolSize(),
                parameters.getOioConnectionParameters(),
                new SafeNetworkUtilisationProvider(networkUtilisation.isProfiled(), schedule)
        );
    }

    private boolean isMinimumSpeedLimitSafe(
            long minimumSpeed,
            int connectionTimeoutInMillis,
            int maximumConcurrentDevices
    ) {
        return minimumSpeed >= BackupConnectionParameters.minimumSafeSpeedLimit(maximumConcurrentDevices, connectionTimeoutInMillis);
    }

    /**
     * Reports the schedule's current speed floored by safeSpeed, so connections never see a limit
     * lower than the one the calculation assumed. A null speed is passed on as null.
     */
    private static class SafeNetworkUtilisationProvider implements NetworkUtilisationProvider {
        private final boolean profiled;
        private final ThrottleSchedule schedule;

        SafeNetworkUtilisationProvider(boolean profiled, ThrottleSchedule schedule) {
            this.profiled = profiled;
            this.schedule = schedule;
        }

        @Override
        public NetworkUtilisation getUtilisation() {
            Long speed = schedule.getCurrentSpeed();
            if (speed == null) {
                return new NetworkUtilisation(profiled, null);
            }
            return new NetworkUtilisation(profiled, BackupConnectionParameters.safeSpeed(speed));
        }
    }

}
