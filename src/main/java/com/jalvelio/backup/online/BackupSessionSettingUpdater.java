/*
 * Pushes a speed limit to a backup session on a fixed-delay schedule until stopped. startUpdate
 * must be called only once; it schedules sendUpdate to run immediately and then 50 seconds after
 * each run finishes. stopUpdate cancels the schedule and sets a flag, so a run already waiting for
 * the lock does nothing. All three methods share the object's monitor, so stopUpdate waits for any
 * send in progress, including its retry pause. sendUpdate derives the limit, sends it with up to
 * three attempts, and logs the network utilisation only when it differs from the last one sent
 * successfully.
 */
package com.jalvelio.backup.online;

import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.BackupSessionSettings;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for updating backup session settings asynchronously with created backup
 * session.
 */
class BackupSessionSettingUpdater {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupSessionSettingUpdater.class);

  static final int SESSION_SETTINGS_UPDATE_INTERVAL_SECONDS = 50;
  private static final int SEND_ATTEMPTS = 3;
  /**
   * Default pause before the third attempt. The three-argument constructor can pass zero or a
   * negative value to skip the pause.
   */
  private static final long DELAY_BEFORE_FINAL_ATTEMPT_MS = 1000;

  private final StringResource stringResource;
  private final ScheduledExecutorService executorService;

  private final long delayBeforeFinalAttemptMs;

  private boolean updateStopped = false;
  private ScheduledFuture<?> future;

  /**
   * Last utilisation whose settings were sent successfully. It is null until then, so the first
   * successful send logs the current state.
   */
  private NetworkUtilisation previousNetworkUtilisation;

  BackupSessionSettingUpdater(
      StringResource stringResource, ScheduledExecutorService scheduledExecutorService) {
    this(stringResource, scheduledExecutorService, DELAY_BEFORE_FINAL_ATTEMPT_MS);
  }

  BackupSessionSettingUpdater(
      StringResource stringResource,
      ScheduledExecutorService scheduledExecutorService,
      long delayBeforeFinalAttemptMs) {
    this.stringResource = stringResource;
    this.executorService = scheduledExecutorService;
    this.delayBeforeFinalAttemptMs = delayBeforeFinalAttemptMs;
  }

  synchronized void startUpdate(
      BackupSession backupSession, NetworkUtilisationProvider networkUtilisationProvider) {
    // A second start would leave the first scheduled future running untracked, so it is rejected.
    Preconditions.checkState(future == null, "start must be called only once");
    future =
        executorService.scheduleWithFixedDelay(
            () -> sendUpdate(backupSession, networkUtilisationProvider),
            0,
            SESSION_SETTINGS_UPDATE_INTERVAL_SECONDS,
            TimeUnit.SECONDS);
  }

  synchronized void stopUpdate() {
    if (future != null) {
      // Passing false lets a running sendUpdate finish; the updateStopped flag stops any run that
      // starts afterwards.
      future.cancel(false);
    }
    updateStopped = true;
  }

  synchronized void sendUpdate(
      BackupSession backupSession, NetworkUtilisationProvider networkUtilisationProvider) {
    // Don't send more update attempts if update attempt is stopped
    if (updateStopped) {
      return;
    }

    NetworkUtilisation networkUtilisation = networkUtilisationProvider.getUtilisation();
    BackupSessionSettings settings = new BackupSessionSettings();

    OptionalLong overrideSpeed = backupSession.getThrottle().getOverrideSpeed();
    boolean isManualThrottle = overrideSpeed.isPresent();
    Long speed;
    // A manual override wins. A negative override becomes -1; otherwise it is raised to the
    // utilisation's minimum, so a minimum of 100 and an override of 50 give 100. Without an
    // override, a null automatic limit also maps to -1.
    if (isManualThrottle) {
      long ospeed = overrideSpeed.getAsLong();
      speed = ospeed < 0 ? -1 : Math.max(networkUtilisation.getMinimumSpeedLimit(), ospeed);
    } else {
      speed =
          networkUtilisation.getSpeedLimit() == null ? -1L : networkUtilisation.getSpeedLimit();
    }

    settings.setSpeedLimit(speed);

    Exception failure = trySendSettings(backupSession, settings);

    if (failure == null) {
      logIfSpeedLimitChanged(networkUtilisation);
      // Updated only on success, so a changed limit that failed to send is logged once a later
      // send succeeds.
      previousNetworkUtilisation = networkUtilisation;
    } else {
      LOGGER.warn(stringResource.getString("could.not.update.session.settings"), failure);
    }
  }

  /**
   * Returns null on success; otherwise returns the first failure, with later failures attached as
   * suppressed exceptions.
   */
  Exception trySendSettings(BackupSession backupSession, BackupSessionSettings settings) {
    Exception failure = null;

    // Try to send 3 times with a pause before the final attempt.
    int attempt = 1;
    while (attempt <= SEND_ATTEMPTS) {
      // Attempts 1 and 2 run back to back. If the pause before attempt 3 is interrupted, the loop
      // stops with the failures so far and the interrupt flag restored.
      if (attempt == SEND_ATTEMPTS && !pauseBeforeFinalAttempt()) {
        break;
      }

      try {
        backupSession.sendSettings(settings, TelemetrySession.NO_OP);
        return null;
      } catch (IOException | StoragePlatformException ex) {
        if (failure == null) {
          failure = ex;
        } else {
          failure.addSuppressed(ex);
        }
      }
      attempt++;
    }

    return failure;
  }

  private boolean pauseBeforeFinalAttempt() {
    if (delayBeforeFinalAttemptMs <= 0) {
      return true;
    }

    try {
      Thread.sleep(delayBeforeFinalAttemptMs);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
    return true;
  }

  private void logIfSpeedLimitChanged(NetworkUtilisation limit) {
    // Compared by equals, so an unchanged utilisation logs nothing.
    if (Objects.equals(previousNetworkUtilisation, limit)) {
      return;
    }

    if (limit.getSpeedLimit() == null) {
      if (limit.isProfiled()) {
        LOGGER.info(stringResource.getString("profile.network.utilisation.unrestricted"));
      } else {
        LOGGER.info(stringResource.getString("network.utilisation.unrestricted"));
      }
    } else {
      String speed = BytesToSize.format(limit.getSpeedLimit());
      if (limit.isProfiled()) {
        LOGGER.info(
            MessageFormat.format(
                stringResource.getString("profile.network.utilisation.restricted.to.0"), speed));
      } else {
        LOGGER.info(
            MessageFormat.format(
                stringResource.getString("network.utilisation.restricted.to.0"), speed));
      }
    }
  }
}
