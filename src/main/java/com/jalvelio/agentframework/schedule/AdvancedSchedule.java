/*
 * Adapts AdvancedScheduleInfo to the ScheduleI interface: enable flag, next and previous
 * occurrence lookups, parsing from user settings or text, and streaming back to text. It holds no
 * state of its own; each call works on the info object passed in, and the date lookups treat null
 * or disabled info as having no occurrence.
 */
package com.jalvelio.agentframework.schedule;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for preparing the advanced scheduling interface.
 */
public class AdvancedSchedule implements ScheduleI<AdvancedScheduleInfo> {

  /** The LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(AdvancedSchedule.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled(AdvancedScheduleInfo data) {
    return data.isEnabled();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEnabled(AdvancedScheduleInfo data, boolean enabled) {
    data.setEnabled(enabled);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Date getNextInstance(AdvancedScheduleInfo data, Date after) {
    if (data == null || !data.isEnabled()) {
      return null;
    }

    return data.getNextSchedule(after);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Date getLastScheduleBefore(AdvancedScheduleInfo data, Date before) {
    if (data == null || !data.isEnabled()) {
      return null;
    }

    return data.getLastScheduleBefore(before);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AdvancedScheduleInfo parseUserSettings() {
    AdvancedScheduleInfo result = new AdvancedScheduleInfo();
    result.parseFromUserSettings();
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AdvancedScheduleInfo parse(String text) {
    AdvancedScheduleInfo result = new AdvancedScheduleInfo();
    try {
      // A parse failure is logged and not rethrown, so the caller gets whatever parse kept before
      // the error, which may be an empty or partial schedule.
      result.parse(text);
    } catch (ParseException e) {
      LOGGER.error("Failed to parse advanced schedule info.", e);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String stream(AdvancedScheduleInfo data) {
    // Null info streams as an empty string.
    return data != null ? data.stream() : "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "advanced";
  }
}
