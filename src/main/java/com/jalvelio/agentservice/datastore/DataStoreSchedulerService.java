/*
 * Keeps the scan schedule in step with the account's discovery scan time setting. At startup it
 * reads the setting and starts a profile schedule at that time, or the daily default when the
 * setting is empty. It listens on the event bus for settings changes. When the configured time
 * differs from the recorded one, it stops the current schedules and starts the new one, falling
 * back to the recorded time if the new value cannot be parsed. scheduleScanTime holds the last
 * value that was scheduled successfully.
 */
package com.jalvelio.agentservice.datastore;

import com.jalvelio.util.type.HourMinute;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DiscoveryScanScheduleTimeSetting;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreSchedulerService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreSchedulerService.class);
  private final AccountSettingsManager accountSettingsManager;
  private final DiscoveryScanScheduleTimeSetting discoveryScanScheduleTimeSetting;
  private final StringResource strRes;
  private final DataStoreScheduleConfig dataStoreScheduleConfig;
  private String scheduleScanTime;

  @Autowired
  public DataStoreSchedulerService(AccountSettingsManager accountSettingsManager,
      DiscoveryScanScheduleTimeSetting discoveryScanScheduleTimeSetting,
      DataStoreScheduleConfig dataStoreScheduleConfig, StringResource strRes, EventBus eventBus) {
    this.accountSettingsManager = accountSettingsManager;
    this.discoveryScanScheduleTimeSetting = discoveryScanScheduleTimeSetting;
    this.dataStoreScheduleConfig = dataStoreScheduleConfig;
    this.strRes = strRes;
    // Registering here lets the event bus deliver SettingsChangedEvent to handleSettingsChanged.
    eventBus.register(this);
  }

  @PostConstruct
  private void initSchedule() {
    scheduleScanTime = getScheduleScanTime(accountSettingsManager.getSettingStore());
    setupSchedule(scheduleScanTime);
  }

  private void setupSchedule(String scheduledTime) {
    // A null or empty setting selects the daily default instead of a profile time.
    if (!Strings.isNullOrEmpty(scheduledTime)) {
      try {
        HourMinute hourMinute = HourMinute.valueOf(scheduledTime);
        // The value is recorded only after parsing succeeds, so a bad value leaves the earlier one
        // for the handler's fallback.
        scheduleScanTime = scheduledTime;
        dataStoreScheduleConfig.startProfile(hourMinute);
      } catch (IllegalArgumentException e) {
        LOGGER.error(strRes.format("analysis.insight.scan.schedule.time.0", scheduledTime), e);
        // During startup this exception makes bean initialisation fail, so no schedule is running.
        throw new IllegalArgumentException(
            strRes.format("analysis.insight.scan.schedule.time.0", scheduledTime));
      }
    } else {
      scheduleScanTime = scheduledTime;
      dataStoreScheduleConfig.startDaily();
    }
  }

  private String getScheduleScanTime(SettingStore settingStore) {
    return discoveryScanScheduleTimeSetting.getValue(settingStore);
  }

  @Subscribe
  private synchronized void handleSettingsChanged(SettingsChangedEvent event) {
    String scheduleTime = getScheduleScanTime(event.getNewSettings());

    // Objects.equals treats two nulls as equal, so an unchanged empty setting restarts nothing.
    if (!Objects.equals(scheduleScanTime, scheduleTime)) {
      // Both futures are cancelled first, because a later start call replaces the stored future.
      dataStoreScheduleConfig.stop();
      try {
        setupSchedule(scheduleTime);
      } catch (IllegalArgumentException e) {
        // The invalid time was not recorded, so the previous schedule is started again.
        setupSchedule(scheduleScanTime);
        // The error is rethrown to the event bus, whose exception handler receives it after the
        // previous schedule is restored.
        throw e;
      }
    }
  }
}
