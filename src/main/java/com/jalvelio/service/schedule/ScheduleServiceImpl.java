/*
 * Stores the backup schedule in the location's setting store and rebuilds it from there.
 * setScheduleModel reads the current model, writes the active flag, the advanced flag, the daily
 * time and one time list per weekday, saves the store, and then posts a change event with the
 * models before and after. getScheduleModel reads the same settings back, so whatever
 * setScheduleModel wrote is what the event's new model and later readers see. Text that does not
 * parse is logged and replaced or dropped rather than thrown.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.locations.LocationSettingsService;
import com.jalvelio.service.schedule.model.AdvancedScheduleEditor;
import com.jalvelio.service.schedule.model.DailyScheduleEditor;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelEditor;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.SchedulerActiveSetting;
import com.jalvelio.shared.settings.SchedulerTimeSetting;
import com.jalvelio.util.type.HourMinute;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the backup schedule in the user settings, under the scheduler keys: "scheduler.active"
 * switches scheduled backups on, "scheduler.advancedschedule" picks the weekly times of
 * "scheduler.Monday" ... (comma separated "H:mm") over the daily "scheduler.time". One schedule
 * runs at a time, so a model with both parts enabled is kept as the advanced one.
 */
@Component
public class ScheduleServiceImpl implements ScheduleService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleServiceImpl.class);
    private static final BooleanSetting ADVANCED_ENABLED = new BooleanSetting("scheduler.advancedschedule", false);
    /**
     * EnumMap iterates in DayOfWeek order, Monday to Sunday, so each day's setting is written in
     * that order.
     */
    private static final Map<DayOfWeek, StringSetting> ADVANCED_TIMES = new EnumMap<>(DayOfWeek.class);

    static {
        // Day names come from the ENGLISH locale, so the keys stay "scheduler.Monday" and so on
        // whatever the system's default locale is.
        for (DayOfWeek day : DayOfWeek.values()) {
            ADVANCED_TIMES.put(day, new StringSetting("scheduler." + day.getDisplayName(TextStyle.FULL, Locale.ENGLISH), ""));
        }
    }

    private final LocationSettingsService settingsService;
    private final SchedulerActiveSetting schedulerActiveSetting;
    private final SchedulerTimeSetting schedulerTimeSetting;
    private final EventBus eventBus;

    @Autowired
    public ScheduleServiceImpl(LocationSettingsService settingsService, SchedulerActiveSetting schedulerActiveSetting,
                               SchedulerTimeSetting schedulerTimeSetting, EventBus eventBus) {
        this.settingsService = settingsService;
        this.schedulerActiveSetting = schedulerActiveSetting;
        this.schedulerTimeSetting = schedulerTimeSetting;
        this.eventBus = eventBus;
    }

    @Override
    public synchronized void setScheduleModel(ScheduleModel scheduleModel) throws IOException {
        // The old model is read before any setting changes, so the event can carry the schedule as
        // it was. Because the method is synchronized, two writers cannot interleave between this
        // read and the save.
        ScheduleModel oldModel = getScheduleModel();
        SettingStore settingStore = settingsService.getSettingStore();
        boolean advanced = scheduleModel.getAdvanced().isEnabled();
        // Scheduling is active when either part is enabled. On read, daily counts as enabled only
        // when active and not advanced. For example, daily on plus advanced on is stored as
        // active=true, advanced=true, and reads back as daily off, advanced on.
        schedulerActiveSetting.setValue(settingStore, advanced || scheduleModel.getDaily().isEnabled());
        ADVANCED_ENABLED.setValue(settingStore, advanced);
        LocalTime time = scheduleModel.getDaily().getTime();
        // The daily time is stored even when daily is off, so switching back to daily keeps it.
        // Seconds are dropped, so 09:30:45 is stored as 9:30.
        schedulerTimeSetting.setValue(settingStore, new HourMinute(time.getHour(), time.getMinute()).stream());
        for (Map.Entry<DayOfWeek, StringSetting> day : ADVANCED_TIMES.entrySet()) {
            List<String> times = new ArrayList<>();
            // Sorting puts each day's times in ascending order, and equal LocalTime values are
            // written only once.
            scheduleModel.getAdvanced().getTimes(day.getKey()).stream().sorted().distinct()
                    .forEach(t -> times.add(new HourMinute(t.getHour(), t.getMinute()).stream()));
            // A day with no times has its setting reset rather than set to an empty joined string.
            if (times.isEmpty()) {
                day.getValue().reset(settingStore);
            } else {
                day.getValue().setValue(settingStore, Joiner.on(',').join(times));
            }
        }
        // All settings are written before the single save. If the save throws IOException, no
        // event is posted.
        settingsService.saveSettingsStore();
        // The new model is read back from the store rather than taken from the argument, so
        // listeners get the normalized form: one part enabled, minutes only, sorted times.
        eventBus.post(new ScheduleSettingsChangedEvent(oldModel, getScheduleModel()));
    }

    @Override
    public ScheduleModel getScheduleModel() {
        SettingStore settingStore = settingsService.getSettingStore();
        boolean active = schedulerActiveSetting.getValue(settingStore);
        boolean advanced = ADVANCED_ENABLED.getValue(settingStore);
        Map<DayOfWeek, List<LocalTime>> times = Maps.newEnumMap(DayOfWeek.class);
        // An empty or missing day value gives an empty list, since empty tokens are skipped.
        ADVANCED_TIMES.forEach((day, setting) -> times.put(day, parseTimes(setting, setting.getValue(settingStore))));
        LocalTime time = parseTime(schedulerTimeSetting, schedulerTimeSetting.getValue(settingStore));
        return new ScheduleModelEditor(new DailyScheduleEditor(active && !advanced, time),
                new AdvancedScheduleEditor(active && advanced, times)).build();
    }

    /** A time that doesn't parse is logged and left out; the daily time falls back to its default. */
    private static LocalTime parseTime(StringSetting setting, String text) {
        // HourMinute.valueOf returning null also falls through to the default, but without a log
        // entry.
        try {
            HourMinute time = HourMinute.valueOf(text);
            if (time != null) {
                return LocalTime.of(time.getHour(), time.getMinute());
            }
        } catch (NumberFormatException e) {
            LOGGER.error("Could not parse schedule time \"{}\" of {}", text, setting.getKey(), e);
        }
        // The default is parsed without a catch, so only the stored value is guarded.
        HourMinute time = HourMinute.valueOf(setting.getDefault());
        return LocalTime.of(time.getHour(), time.getMinute());
    }

    private static List<LocalTime> parseTimes(StringSetting setting, String text) {
        List<LocalTime> times = new ArrayList<>();
        // Tokens are trimmed and empty ones skipped. For example, " 9:30, ,18:00" gives [09:30,
        // 18:00].
        for (String token : Splitter.on(',').trimResults().omitEmptyStrings().split(text)) {
            // Each token is parsed on its own, so one bad entry is logged and skipped while the
            // others are kept.
            try {
                HourMinute time = HourMinute.valueOf(token);
                times.add(LocalTime.of(time.getHour(), time.getMinute()));
            } catch (NumberFormatException e) {
                LOGGER.error("Could not parse schedule time \"{}\" of {}", token, setting.getKey(), e);
            }
        }
        return times;
    }
}
