package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.util.type.HourMinute;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The schedule as the UI shows it: the user's daily and advanced schedules from the service, and
 * the values the profile fixes. A fixed value wins over the user's.
 */
public class UiScheduleModel {
    private final UserModel user;
    private final ProfileModel profile;

    public UiScheduleModel(UserModel user, ProfileModel profile) {
        this.user = user;
        this.profile = profile;
    }

    public UserModel getUser() {
        return user;
    }

    public ProfileModel getProfile() {
        return profile;
    }

    /** Whether the daily schedule runs: the profile's active flag where fixed, else the user's. */
    public boolean isDailyEnabled() {
        return profile.active.orElse(user.daily.isEnabled());
    }

    /** The daily time: the profile's where fixed, else the user's. */
    public LocalTime getDailyTime() {
        return profile.time.map(t -> LocalTime.of(t.getHour(), t.getMinute())).orElse(user.daily.getTime());
    }

    public boolean isAdvancedEnabled() {
        return user.advanced.isEnabled();
    }

    public Map<DayOfWeek, List<LocalTime>> getAdvancedTimes() {
        return user.advanced.getTimes();
    }

    ScheduleTransferModel toTransferModel() {
        return new ScheduleTransferModel(user.daily.toTransferModel(), user.advanced.toTransferModel());
    }

    /** The schedule the service holds for the user. */
    public static class UserModel {
        private final UiDailySchedule daily;
        private final UiAdvancedSchedule advanced;

        public UserModel(ScheduleTransferModel model) {
            this.daily = new UiDailySchedule(model.getDaily());
            this.advanced = new UiAdvancedSchedule(model.getAdvanced());
        }
    }

    /** The values the profile fixes; empty where it leaves them to the user. */
    public static class ProfileModel {
        private final Optional<Boolean> active;
        private final Optional<HourMinute> time;

        public ProfileModel(Optional<Boolean> active, Optional<HourMinute> time) {
            this.active = active;
            this.time = time;
        }

        public Optional<Boolean> getActive() {
            return active;
        }

        public Optional<HourMinute> getTime() {
            return time;
        }
    }
}
