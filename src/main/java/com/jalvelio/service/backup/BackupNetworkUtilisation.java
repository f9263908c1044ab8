package com.jalvelio.service.backup;

import com.jalvelio.shared.throttle.ThrottleSchedule;

import java.util.Optional;

/**
 * How much of the network a backup may use: whether the limit is set by the profile, and the
 * throttle schedule, empty when the backup is not throttled.
 */
public class BackupNetworkUtilisation {
    private final boolean profiled;
    private final Optional<ThrottleSchedule> schedule;

    public BackupNetworkUtilisation(boolean profiled, Optional<ThrottleSchedule> schedule) {
        this.profiled = profiled;
        this.schedule = schedule;
    }

    public boolean isProfiled() {
        return profiled;
    }

    public Optional<ThrottleSchedule> getSchedule() {
        return schedule;
    }
}
