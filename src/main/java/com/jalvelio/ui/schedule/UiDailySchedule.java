/*
 * Holds a once-a-day schedule as an enabled flag and a time of day, converted from and to the
 * transfer DTO, with value equality on both fields.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.google.common.base.Preconditions;

import java.time.LocalTime;

class UiDailySchedule {
	private final boolean enabled;
	private final LocalTime time;

	/**
	 * The time read from the DTO must not be null; the check throws NullPointerException.
	 */
	UiDailySchedule(final ScheduleTransferModel.DailySchedule model) {
		this.enabled = model.isEnabled();
		this.time = model.getTime();
		Preconditions.checkNotNull(this.time, "time must not be null");
	}

	/**
	 * Callers must pass a non-null time, because equals and hashCode call methods on it.
	 */
	UiDailySchedule(final LocalTime time, final boolean enabled) {
		this.enabled = enabled;
		this.time = time;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public LocalTime getTime() {
		return this.time;
	}

	ScheduleTransferModel.DailySchedule toTransferModel() {
		return new ScheduleTransferModel.DailySchedule(this.enabled, this.time);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		final UiDailySchedule that = (UiDailySchedule) o;

		if (this.enabled != that.enabled) {
			return false;
		}
		return this.time.equals(that.time);
	}

	@Override
	public int hashCode() {
		int result = this.enabled ? 1 : 0;

		result = (31 * result) + this.time.hashCode();
		return result;
	}
}
