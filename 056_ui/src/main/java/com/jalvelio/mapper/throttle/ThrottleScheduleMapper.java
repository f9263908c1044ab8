package com.jalvelio.mapper.throttle;

import com.jalvelio.dto.throttle.SpeedLimitDto;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.shared.throttle.SpeedLimit;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.SpeedLimits;
import com.jalvelio.shared.throttle.ThrottleSchedule;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.shared.throttle.TimeSlots;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Maps a throttle schedule to its transfer model and back. The transfer model carries the enabled
 * flag and the speed limits (id as text, bytes per second); it holds no time slots, so an imported
 * schedule starts without any.
 */
@Component
public class ThrottleScheduleMapper {

    public ThrottleScheduleDto exportTransferModel(ThrottleSchedule schedule) {
        ThrottleScheduleDto dto = new ThrottleScheduleDto();
        dto.setEnabled(schedule.isEnabled());
        for (SpeedLimit limit : schedule.getSpeedLimits()) {
            dto.getSpeedLimits().add(new SpeedLimitDto(String.valueOf(limit.getId().getId()), limit.getSpeed()));
        }
        return dto;
    }

    public ThrottleSchedule importTransferModel(ThrottleScheduleDto dto) {
        // SpeedLimits.setSpeed edits the list in place, so it must be mutable.
        List<SpeedLimit> limits = new ArrayList<>();
        for (SpeedLimitDto limit : dto.getSpeedLimits()) {
            limits.add(new SpeedLimit(new SpeedLimitId(Integer.parseInt(limit.getId().trim())), limit.getSpeedInBytesPerSecond()));
        }
        return ThrottleSchedule.create(new SpeedLimits(limits), new TimeSlots(new ArrayList<TimeSlot>()));
    }
}
