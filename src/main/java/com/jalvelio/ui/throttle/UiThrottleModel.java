/*
 * Holds the user's throttle schedule, fetched over REST from /throttle and converted by the
 * mapper. It also holds a profile state derived from the connection transfer-limit settings. load
 * fetches the schedule only on its first call but recomputes the profile state on every call.
 * Every schedule accessor dereferences the loaded schedule, so load must run before them. save
 * exports the schedule and posts it back, but does nothing while the profile is on.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.ThrottleSchedule;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.ConnectionTransferLimitEnabledSetting;
import com.jalvelio.ui.settings.ConnectionTransferLimitSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.springframework.web.client.RestTemplate;

class UiThrottleModel {
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    private final UiSettingsTransaction settings;
    private final ConnectionTransferLimitEnabledSetting connectionTransferLimitEnabledSetting;
    private final ConnectionTransferLimitSetting connectionTransferLimitSetting;
    private final ThrottleScheduleMapper throttleScheduleMapper;
    /**
     * Null until the first load, then kept, so edits made through the setters survive later load
     * calls.
     */
    private ThrottleSchedule userModel;
    /**
     * Starts off with no limit until load computes the real state.
     */
    private UiThrottleProfileModel profileModel = new UiThrottleProfileModel(false, OptionalLong.empty());

    UiThrottleModel(RestTemplate restTemplate, RestEndPoint restEndPoint, UiSettingsTransaction settings,
                    ConnectionTransferLimitEnabledSetting connectionTransferLimitEnabledSetting, ConnectionTransferLimitSetting connectionTransferLimitSetting, ThrottleScheduleMapper throttleScheduleMapper) {
        this.settings = settings;
        this.connectionTransferLimitEnabledSetting = connectionTransferLimitEnabledSetting;
        this.connectionTransferLimitSetting = connectionTransferLimitSetting;
        this.throttleScheduleMapper = throttleScheduleMapper;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    OptionalInt getSpeedLimitId(DayOfWeek dayOfWeek, LocalTime time) {
        // Converts the schedule's SpeedLimitId to its raw int id, and returns empty when the
        // schedule reports none for that day and time.
        final Optional<SpeedLimitId> limit = userModel.getSpeedLimit(dayOfWeek, time);
        if (limit.isPresent()) {
            return OptionalInt.of(limit.get().getId());
        }
        return OptionalInt.empty();
    }

    boolean allSpeedsUnlimited() {
        return userModel.getSpeedLimits().isUnlimited();
    }

    OptionalLong getSpeedLimit(SpeedLimitId id) {
        return userModel.getSpeedLimits().getSpeed(id);
    }

    void setSpeedLimit(SpeedLimitId id, long speedInKb) {
        // Stored in bytes per second, so 100 KB becomes 102400.
        userModel.getSpeedLimits().setSpeed(id, speedInKb * 1024);
    }

    void setTimeSlots(List<TimeSlot> timeSlots) {
        // Replaces the slots on the cached schedule; nothing is sent until save runs.
        userModel.setTimeSlots(timeSlots);
    }

    public void save() {
        if (profileModel.isOn()) {
            return;
        }
        final ThrottleScheduleDto txModel = throttleScheduleMapper.exportTransferModel(userModel);
        // The reply is requested as a DTO but not used.
        restTemplate.postForObject(restEndPoint.getBaseUri() + "/throttle", txModel, ThrottleScheduleDto.class);
    }

    public void load() {
        if (userModel == null) {
            userModel = loadUserModel();
        }
        profileModel = loadProfileModel();
    }

    private ThrottleSchedule loadUserModel() {
        final ThrottleScheduleDto model = restTemplate.getForObject(restEndPoint.getBaseUri() + "/throttle", ThrottleScheduleDto.class);
        return throttleScheduleMapper.importTransferModel(model);
    }

    private UiThrottleProfileModel loadProfileModel() {
        // The profile is on if either setting is profiled. Its limit comes from the
        // transfer-limit setting, and is empty while the limit is disabled.
        if (!connectionTransferLimitEnabledSetting.isProfiled(settings)
                && !connectionTransferLimitSetting.isProfiled(settings)) {
            return new UiThrottleProfileModel(false, OptionalLong.empty());
        }
        if (!connectionTransferLimitEnabledSetting.getValue(settings)) {
            return new UiThrottleProfileModel(true, OptionalLong.empty());
        }
        // For example, a setting of 50 gives 51200 bytes.
        final long limitInBytes = (connectionTransferLimitSetting.getValue(settings)) * 1024; // kbytes to bytes
        return new UiThrottleProfileModel(true, OptionalLong.of(limitInBytes));
    }

    UiThrottleProfileModel getProfileModel() {
        return profileModel;
    }
}
