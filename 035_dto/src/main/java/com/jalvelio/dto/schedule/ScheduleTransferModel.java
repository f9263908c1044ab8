package com.jalvelio.dto.schedule;

public class ScheduleTransferModel {
}
