/*
 * Keeps the insight scan schedule in line with the discovery-scan time setting. At startup it
 * reads the setting and starts a profile schedule at that time, or starts the daily schedule when
 * the value is null or empty. It then listens on the event bus for settings changes. On a change
 * it stops the running schedules and starts the new one. If the new time cannot be parsed, it
 * restores the time last in force and rethrows. scheduleScanTime holds that time, with empty
 * meaning daily.
 */
package com.jalvelio.agentservice.insight;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsightScanSchedulerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InsightScanSchedulerService.class);
    private final AccountSettingsManager accountSettingsManager;

    private final DiscoveryScanScheduleTimeSetting discoveryScanScheduleTimeSetting;
    private final StringResource strRes;

    private final InsightScanScheduleConfig insightScanScheduleConfig;
    private String scheduleScanTime;

    @Autowired
    public InsightScanSchedulerService(AccountSettingsManager accountSettingsManager, DiscoveryScanScheduleTimeSetting discoveryScanScheduleTimeSetting,
                                InsightScanScheduleConfig insightScanScheduleConfig,
                                StringResource strRes, EventBus eventBus) {
        this.accountSettingsManager = accountSettingsManager;
        this.discoveryScanScheduleTimeSetting = discoveryScanScheduleTimeSetting;

        this.insightScanScheduleConfig = insightScanScheduleConfig;
        this.strRes = strRes;

        eventBus.register(this);
    }

    @PostConstruct
    private void initSchedule() {
        scheduleScanTime = getScheduleScanTime(accountSettingsManager.getSettingStore());
        setupSchedule(scheduleScanTime);
    }

    private void setupSchedule(String scheduledTime) {
        if (!Strings.isNullOrEmpty(scheduledTime)) {
            try {

                final HourMinute time = HourMinute.valueOf(scheduledTime);
                // Assigned only after parsing succeeds, so on a bad value the field keeps the time
                // last in force, which the change handler uses to roll back.
                scheduleScanTime = scheduledTime;
                insightScanScheduleConfig.startProfile(time);

            } catch (IllegalArgumentException e) {

                final String err = strRes.format("analysis.insight.scan.schedule.time.0", scheduledTime);
                LOGGER.error(err, e);
                throw new IllegalArgumentException(err);
            }

        } else {
            // Empty marks the daily schedule, so a later null or empty setting compares equal and
            // causes no restart.
            scheduleScanTime = Strings.nullToEmpty(scheduledTime);
            insightScanScheduleConfig.startDaily();
        }
    }

    private String getScheduleScanTime(SettingStore settingStore) {
        return discoveryScanScheduleTimeSetting.getValue(settingStore);
    }

    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent event) {
        final String scheduleTime = getScheduleScanTime(event.getNewSettings());
        if (scanWindowSettingsHasChanged(scheduleTime)) {
            insightScanScheduleConfig.stop();
            try {
                setupSchedule(scheduleTime);
            } catch (IllegalArgumentException e) {
                // stop has already cancelled the old tasks, so this restarts them from the
                // previous value: the profile time if one was set, or the daily schedule if it was
                // empty.
                setupSchedule(scheduleScanTime);
                throw e;
            }
        }
    }

    private boolean scanWindowSettingsHasChanged(String timeOfDay) {
        // A null setting counts as empty; for example, with "" in force, a null setting compares
        // to 0 and nothing changes.
        return (scheduleScanTime.compareTo(Strings.nullToEmpty(timeOfDay)) != 0);
    }
}
