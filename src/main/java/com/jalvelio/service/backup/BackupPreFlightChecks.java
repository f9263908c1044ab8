package com.jalvelio.service.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.network.metered.MeteredConnection;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SchedulerActiveSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Checks run before a backup takes off. A refusal throws {@link BackupLiftoffException}, which the
 * backup task reports as skipped rather than failed. A backup the user started always takes off.
 */
@Component
public class BackupPreFlightChecks {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupPreFlightChecks.class);

    private final StringResource strRes;
    private final SchedulerActiveSetting schedulerActiveSetting;
    private final MeteredConnection meteredConnection;

    public BackupPreFlightChecks(StringResource strRes,
                                 SchedulerActiveSetting schedulerActiveSetting,
                                 MeteredConnection meteredConnection) {
        this.strRes = strRes;
        this.schedulerActiveSetting = schedulerActiveSetting;
        this.meteredConnection = meteredConnection;
    }

    public void check(BackupInvocationType invocationType, SettingStore settingStore) throws BackupLiftoffException {
        if (invocationType == BackupInvocationType.MANUAL) {
            return;
        }
        if (invocationType == BackupInvocationType.SCHEDULE && !schedulerActiveSetting.getValue(settingStore)) {
            throw new BackupLiftoffException(strRes.getString("backup.skipped.scheduler.inactive"));
        }
        if (meteredConnection.isSupported() && meteredConnection.isMeteredConnectionDetected()) {
            throw new BackupLiftoffException(strRes.getString("backup.skipped.metered.connection"));
        }
        LOGGER.debug("Pre-flight checks passed for {} backup", invocationType);
    }

    /**
     * A backup that must not take off now; it is skipped, not failed.
     */
    public static class BackupLiftoffException extends Exception {
        public BackupLiftoffException(String message) {
            super(message);
        }
    }
}
