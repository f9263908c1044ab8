/*
 * Pushes the current network speed limit to an open backup session once a minute, and logs when
 * the limit or the profile flag changes. startUpdate schedules sendUpdate on the shared executor,
 * with the first run immediate. stopUpdate cancels that schedule and sets a flag. startUpdate,
 * stopUpdate and sendUpdate all lock the instance, so a run that waits for the lock until after
 * stopUpdate sees the flag and does nothing. An instance can be started only once, so each session
 * needs its own.
 */
package com.jalvelio.backup.online;

import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.BackupSessionSettings;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupSessionSettingUpdater {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSessionSettingUpdater.class);

    private final StringResource stringResource;
    private final ScheduledExecutorService executorService;

    private ScheduledFuture<?> future;
    private boolean updateStopped = false;
    /**
     * The last utilisation that was sent successfully. It is null until the first success, so the
     * first successful send always logs a message.
     */
    private NetworkUtilisation previousNetworkUtilisation;

    BackupSessionSettingUpdater(StringResource stringResource, ScheduledExecutorService executorService) {
        this.stringResource = stringResource;
        this.executorService = executorService;
    }

    synchronized void startUpdate(BackupSession backupSession, NetworkUtilisationProvider networkUtilisationProvider) {
        // A second call throws IllegalStateException instead of scheduling a duplicate task.
        Preconditions.checkState(future == null, "start must be called only once");
        future = executorService.scheduleWithFixedDelay(
            () -> sendUpdate(backupSession, networkUtilisationProvider),
            0,
            1,
            TimeUnit.MINUTES
        );
    }

    synchronized void stopUpdate() {
        Preconditions.checkState(future != null, "start must be called");
        // Passing false lets a send that is already running finish; the flag set below stops any
        // run that starts later.
        future.cancel(false);
        updateStopped = true;
    }

    synchronized void sendUpdate(BackupSession backupSession, NetworkUtilisationProvider networkUtilisationProvider) {
        if (updateStopped) {
            return;
        }

        final NetworkUtilisation utilisation = networkUtilisationProvider.getUtilisation();
        try {
            final BackupSessionSettings settings = new BackupSessionSettings();
            settings.setSpeedLimit(utilisation.getSpeedLimit());

            backupSession.sendSettings(settings);
            logIfSpeedLimitChanged(utilisation);

            // Recorded only after sendSettings succeeds. A failed send leaves the old value in
            // place, so the change is logged on the next successful attempt a minute later.
            previousNetworkUtilisation = utilisation;
        } catch (IOException | StoragePlatformException e) {
            LOGGER.warn(stringResource.getString("could.not.update.session.settings"), e);
        }
    }

    private void logIfSpeedLimitChanged(NetworkUtilisation currentUtilisation) {
        // Equality covers only the profile flag and the speed limit. Example: previous (not
        // profiled, 2048) and current (profiled, 2048) differ, so the profiled restricted message
        // is logged with 2048 formatted by BytesToSize.
        if (Objects.equals(previousNetworkUtilisation, currentUtilisation)) {
            return;
        }

        if (currentUtilisation.getSpeedLimit() == null) {
            if (currentUtilisation.isProfiled()) {
                LOGGER.info(stringResource.getString("profile.network.utilisation.unrestricted"));
            } else {
                LOGGER.info(stringResource.getString("network.utilisation.unrestricted"));
            }
        } else {
            final String readableSpeedLimit = BytesToSize.format(currentUtilisation.getSpeedLimit());
            if (currentUtilisation.isProfiled()) {
                LOGGER.info(MessageFormat.format(stringResource.getString("profile.network.utilisation.restricted.to.0"), readableSpeedLimit));
            } else {
                LOGGER.info(MessageFormat.format(stringResource.getString("network.utilisation.restricted.to.0"), readableSpeedLimit));
            }
        }
    }
}
