package com.jalvelio.dto.throttle;

public class ThrottleScheduleDto {
}
