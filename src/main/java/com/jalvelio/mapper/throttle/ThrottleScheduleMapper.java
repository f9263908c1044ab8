package com.jalvelio.mapper.throttle;

import com.jalvelio.dto.throttle.SpeedLimitDto;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.dto.throttle.TimeSlotDto;
import com.jalvelio.shared.throttle.SpeedLimit;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.SpeedLimits;
import com.jalvelio.shared.throttle.ThrottleSchedule;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.shared.throttle.TimeSlots;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Maps a throttle schedule to its transfer model and back. The transfer model carries the enabled
 * flag, the speed limits (id as text, bytes per second) and the time slots; a disabled model
 * imports without time slots, an enabled one without any applies its first limit all week.
 */
@Component
public class ThrottleScheduleMapper {

    public ThrottleScheduleDto exportTransferModel(ThrottleSchedule schedule) {
        ThrottleScheduleDto dto = new ThrottleScheduleDto();
        dto.setEnabled(schedule.isEnabled());
        for (SpeedLimit limit : schedule.getSpeedLimits()) {
            dto.getSpeedLimits().add(new SpeedLimitDto(String.valueOf(limit.getId().getId()), limit.getSpeed()));
        }
        for (TimeSlot slot : schedule.getTimeSlots()) {
            dto.getTimeSlots().add(new TimeSlotDto(slot.getStartDay(), slot.getEndDay(), slot.getStartTime().toString(),
                    slot.getEndTime().toString(), String.valueOf(slot.getSpeedLimit().getId())));
        }
        return dto;
    }

    public ThrottleSchedule importTransferModel(ThrottleScheduleDto dto) {
        // SpeedLimits.setSpeed edits the list in place, so it must be mutable.
        List<SpeedLimit> limits = new ArrayList<>();
        for (SpeedLimitDto limit : dto.getSpeedLimits()) {
            limits.add(new SpeedLimit(new SpeedLimitId(Integer.parseInt(limit.getId().trim())), limit.getSpeedInBytesPerSecond()));
        }
        List<TimeSlot> slots = new ArrayList<>();
        for (TimeSlotDto slot : dto.isEnabled() ? dto.getTimeSlots() : List.<TimeSlotDto>of()) {
            slots.add(new TimeSlot(slot.getStartDay(), slot.getEndDay(), LocalTime.parse(slot.getStartTime()),
                    LocalTime.parse(slot.getEndTime()), new SpeedLimitId(Integer.parseInt(slot.getSpeedLimitId().trim()))));
        }
        if (dto.isEnabled() && slots.isEmpty() && !limits.isEmpty()) {
            return ThrottleSchedule.create(new SpeedLimits(limits), TimeSlots.week(limits.get(0).getId()));
        }
        return ThrottleSchedule.create(new SpeedLimits(limits), new TimeSlots(slots));
    }
}
