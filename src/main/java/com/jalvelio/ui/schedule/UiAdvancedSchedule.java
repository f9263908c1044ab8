/*
 * Holds a weekly schedule as an enabled flag plus a map from weekday to times of day, built from
 * and converted back to the transfer DTO. add() keeps each day's list free of duplicates. clear()
 * empties the lists but keeps the day keys. The map taken from the DTO is stored as is, and
 * toTransferModel() passes the same map on, so later add() or clear() calls change what both
 * objects see.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.google.common.base.Preconditions;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UiAdvancedSchedule {
	private final boolean enabled;
	private final Map<DayOfWeek, List<LocalTime>> times;

	/**
	 * The times map must not be null; the check runs after assignment and throws
	 * NullPointerException.
	 */
	UiAdvancedSchedule(final ScheduleTransferModel.AdvancedSchedule txModel) {
		this.enabled = txModel.isEnabled();
		this.times = txModel.getTimes();
		Preconditions.checkNotNull(this.times, "times must not be null");
	}

	UiAdvancedSchedule(final boolean enabled) {
		this.enabled = enabled;
		// Capacity 7, one entry per weekday.
		this.times = new HashMap<>(7);
	}

	boolean isEnabled() {
		return this.enabled;
	}

	Map<DayOfWeek, List<LocalTime>> getTimes() {
		return this.times;
	}

	/**
	 * A day's list is created on first use; duplicates are found with equals, so adding 09:00
	 * twice keeps one entry, and insertion order is kept.
	 */
	public void add(final DayOfWeek day, final LocalTime time) {
		List<LocalTime> localtime = this.times.get(day);

		if (localtime == null) {
			localtime = new ArrayList<>(5);
			this.times.put(day, localtime);
		}
		if (localtime.indexOf(time) < 0) {
			localtime.add(time);
		}
	}

	/**
	 * Day keys stay in the map with empty lists, so a cleared schedule is not equal to a fresh one
	 * built with no days.
	 */
	public void clear() {
		for (final List<LocalTime> listTimes : this.times.values()) {
			listTimes.clear();
		}
	}

	ScheduleTransferModel.AdvancedSchedule toTransferModel() {
		return new ScheduleTransferModel.AdvancedSchedule(this.enabled, this.times);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		final UiAdvancedSchedule that = (UiAdvancedSchedule) o;

		if (this.enabled != that.enabled) {
			return false;
		}
		return this.times.equals(that.times);
	}

	@Override
	public int hashCode() {
		int result = this.enabled ? 1 : 0;

		result = (31 * result) + this.times.hashCode();
		return result;
	}
}
