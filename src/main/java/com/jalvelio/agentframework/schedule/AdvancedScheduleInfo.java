package com.jalvelio.agentframework.schedule;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.HourMinute;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An advanced schedule is specified a number of times to execute within a day of week context. For
 * example, you could specify that execution should occur at 5:25am and 6:25am on Friday.
 */
public class AdvancedScheduleInfo {

  /** The LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(AdvancedScheduleInfo.class);

  /** The Constant BASE. */
  private static final int BASE = 1;

  /** The days of week. */
  private static String[] DAYS_OF_WEEK =
      {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}; //$NON-NLS-1$

  /** The schedule. */
  private final Map<Integer, List<HourMinute>> schedule = new HashMap<>(7);

  /** The enabled. */
  private boolean enabled = true;

  /**
   * Converts from string day of week, to index in week.
   * 
   * @param day the day
   * 
   * @return the day of week
   * 
   * @throws IllegalArgumentException if the day is not supported
   */
  private static int getDayOfWeek(String day) {
    // Accepts a full day name in any case, then a three-letter prefix. For example "FRIDAY" or
    // "fri" gives 6.
    if (!StringUtils.hasText(day)) {
      throw new IllegalArgumentException("Day must be specified"); //$NON-NLS-1$
    }

    day = day.toLowerCase().trim();
    for (int i = 0; i < DAYS_OF_WEEK.length; ++i) {
      if (day.equals(DAYS_OF_WEEK[i])) {
        // Indexes run from 1 (Sunday) to 7 (Saturday), matching Calendar.DAY_OF_WEEK.
        return i + BASE;
      }
    }

    // A non-full name shorter than three characters gives -1. parse stores that as a key, which
    // stream and toString skip.
    if (day.length() < 3) {
      return -BASE;
    }

    day = day.substring(0, 3);
    for (int i = 0; i < DAYS_OF_WEEK.length; ++i) {
      if (DAYS_OF_WEEK[i].startsWith(day)) {
        return i + BASE;
      }
    }

    try {
      int result = Integer.parseInt(day) - 1;
      if (result >= 0 && result < 7) {
        return result + BASE;
      }
    } catch (NumberFormatException fe) {
    }

    throw new IllegalArgumentException("Invalid day of week: " + day); //$NON-NLS-1$
  }

  /**
   * Converts from day of week index to string day of week name.
   * 
   * @param day the day
   * 
   * @return the day of week
   * 
   * @throws IllegalArgumentException the illegal argument exception
   */
  private static String getDayOfWeek(int day) {
    // Only 1 to 7 are accepted. Anything else throws instead of returning null.
    if (day < BASE || day >= BASE + 7) {
      throw new IllegalArgumentException("Day must be a value from 1 to 7"); //$NON-NLS-1$
    }
    return DAYS_OF_WEEK[day - BASE];
  }

  /**
   * Gets the user settings key for the specified day of week (1-7) Such that: scheduler.Monday=...
   * 
   * @param day the day of week (1 based)
   * 
   * @return the user settings key
   */
  private static String getUserSettingsKey(int day) {
    String sday = getDayOfWeek(day);
    if (sday == null) {
      return null;
    }

    // For example day 2 gives "monday" and then "scheduler.Monday"; substring(BASE) drops the
    // first letter.
    return "scheduler." + Character.toUpperCase(sday.charAt(0)) + sday.substring(BASE); //$NON-NLS-1$
  }

  /**
   * Parses the schedule from the user settings.
   */
  public void parseFromUserSettings() {
    // Every day 1 to 7 gets an entry. A blank setting gives an empty list.
    this.schedule.clear();

    UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

    setEnabled(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getBoolean(settings));

    for (int day = BASE; day < BASE + 7; ++day) {
      String key = getUserSettingsKey(day);
      String sched = settings.getString(key);
      if (!StringUtils.hasText(sched)) {
        this.schedule.put(day, new ArrayList<HourMinute>(5));
        continue;
      }

      List<HourMinute> times = new ArrayList<>(10);

      StringTokenizer stoken = new StringTokenizer(sched, ","); //$NON-NLS-1$
      while (stoken.hasMoreTokens()) {
        String token = stoken.nextToken();
        // A bad token is logged and skipped; the day's other times are kept.
        try {
          HourMinute time = HourMinute.valueOf(token);
          if (time != null) {
            times.add(time);
          }
        } catch (NumberFormatException nfe) {
          LOGGER.error("Could not parse advanced schedule for \"" + key + "\" from user settings",
              nfe);
        }
      }

      this.schedule.put(day, times);
    }
  }

  /**
   * Gets whether to attempt to process advanced scheduling.
   * 
   * @return true if should
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Set whether to attempt to process advanced scheduling.
   * 
   * @param enabled the enabled to set
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Clears out any current schedule.
   */
  public void clear() {
    // Empties each day's list but keeps the day keys.
    for (List<HourMinute> times : this.schedule.values()) {
      times.clear();
    }
  }

  /**
   * Gets the schedule for a particular day.
   * 
   * @param day the day index (1 to 7) where 1 = Sunday and 7 = Saturday.
   * 
   * @return the execution schedule for the specified day of the week
   */
  public HourMinute[] getSchedule(int day) {
    // Never returns null. Note that the stored list is sorted in place, and the next and last
    // lookups rely on ascending order.
    if (day < 0) {
      return new HourMinute[0];
    }

    List<HourMinute> result = this.schedule.get(day);
    if (result == null) {
      return new HourMinute[0];
    }

    Collections.sort(result);
    return result.toArray(new HourMinute[result.size()]);
  }

  /**
   * Adds the specified time to the schedule for the specified day.
   * 
   * @param day the day index (1 to 7) where 1 = Sunday and 7 = Saturday.
   * @param time the specific time for the day of the week
   */
  public void add(int day, HourMinute time) {
    List<HourMinute> times = this.schedule.get(day);
    if (times == null) {
      times = new ArrayList<>(5);
      this.schedule.put(day, times);
    }

    // Duplicate times, compared with equals, are ignored.
    if (times.indexOf(time) < 0) {
      times.add(time);
    }
  }

  /**
   * Removes the specified day + time from the schedule.
   * 
   * @param day the days
   * @param time the time to remove
   */
  public void remove(int day, HourMinute time) {
    List<HourMinute> times = this.schedule.get(day);
    if (times == null) {
      return;
    }

    // Removes the first instance "equals" to the specified time.
    times.remove(time);
  }

  /**
   * Gets the day of week of the specified date.
   * 
   * @param date the date
   * 
   * @return the day of week
   */
  private static int getToday(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return cal.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Gets the next schedule occurring after the specified date.
   * 
   * @param after the date after which to identify the next scheduling occurrence
   * 
   * @return the next scheduling occurance after the specified date
   */
  public Date getNextSchedule(Date after) {
    if (!this.enabled) {
      return null;
    }

    if (after == null) {
      after = new Date();
    }

    // Candidates for today are built on the date of `after`, with seconds zeroed. Times are tried in
    // ascending order, and the first one later than `after` wins.
    Calendar cal = Calendar.getInstance();
    cal.setTime(after);
    int today = cal.get(Calendar.DAY_OF_WEEK); // Start with the day of `after`.
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    HourMinute[] times = getSchedule(today);
    if (times != null) {
      for (HourMinute time : times) {
        cal.set(Calendar.HOUR_OF_DAY, time.getHour());
        cal.set(Calendar.MINUTE, time.getMinute());

        Date result = cal.getTime();
        if (result.after(after)) {
          return result;
        }
      }
    }

    // The walk advances a day at a time and returns the earliest time of the first day that has
    // times. After seven steps it reaches today's weekday a week later, so a schedule with times
    // only today yields next week's first time. Only an empty week returns null.
    do {
      cal.add(Calendar.DAY_OF_WEEK, +1);
      int day = cal.get(Calendar.DAY_OF_WEEK);

      times = getSchedule(day);
      if (times == null || times.length == 0) {
        if (day == today) { // Complete cycle.
          break;
        }
        continue;
      }

      cal.set(Calendar.HOUR_OF_DAY, times[0].getHour());
      cal.set(Calendar.MINUTE, times[0].getMinute());

      // Return the first time on the next available day.
      return cal.getTime();

    } while (true);

    return null;
  }

  /**
   * Returns the last schedule occurring before the date provided.
   * 
   * @param now current time
   * 
   * @return the last scheduling occurance before the specified date
   */
  public Date getLastScheduleBefore(Date now) {
    if (!this.enabled) {
      return null;
    }

    if (now == null) {
      now = new Date();
    }

    // Only the weekday of `now` is searched, latest time first, with seconds zeroed. Earlier days
    // are never checked, so a day with no earlier time gives null. For example times 05:25 and
    // 06:25 with now at 06:00 give 05:25.
    int today = getToday(now);
    Calendar cal = new GregorianCalendar();
    cal.setTime(now);

    HourMinute[] times = getSchedule(today);
    if (times != null) {
      for (int i = times.length - 1; i >= 0; --i) {
        HourMinute time = times[i];
        cal.set(Calendar.HOUR_OF_DAY, time.getHour());
        cal.set(Calendar.MINUTE, time.getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date result = cal.getTime();
        if (result.before(now)) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Parses the advanced schedule format specified in the given string text. The following describes
   * the schedule format:
   * <ol>
   * <li>Days are referenced using the first three characters, or the full day of week name. The day
   * of week is then followed by an equals sign ('=').</li>
   * <li>Each scheduled time is delimited by a comma (',').</li>
   * <li>Times are specified as "hours":"minutes" where hours is specified in 24 hour format. For
   * example, 13:00 indicates 1:00pm.</li>
   * <li>Each day is separated by a semicolon (';').</li>
   * </ol>
   * 
   * @param text the text to parse
   * 
   * @throws ParseException if there is an error parsing the specified text
   */
  public void parse(String text) throws ParseException {
    // Clearing first means a ParseException leaves only the lines parsed before it.
    this.schedule.clear();

    if (!StringUtils.hasText(text)) {
      return;
    }

    try {
      // Carriage returns, newlines and ';' all separate day entries, so the ";\n" that stream
      // writes parses back.
      StringTokenizer lines = new StringTokenizer(text, "\r\n;"); //$NON-NLS-1$
      while (lines.hasMoreTokens()) {
        String line = lines.nextToken();
        if (!StringUtils.hasText(line)) {
          continue;
        }

        // day=times
        String[] schedule = line.split("="); //$NON-NLS-1$
        // Lines without '=', or with nothing after it (as in "mon="), are skipped.
        if (schedule.length < 2) { // Invalid format.
          continue;
        }

        String day = schedule[0];
        String[] times = schedule[1].split(","); //$NON-NLS-1$
        if (times == null || times.length == 0) {
          continue;
        }

        List<HourMinute> sched = new ArrayList<>(times.length);
        for (String time : times) {
          HourMinute hm = HourMinute.valueOf(time);
          if (hm != null) {
            sched.add(hm);
          }
        }

        // Times are parsed before the day, so a bad time is reported first. A repeated day
        // replaces the earlier entry.
        this.schedule.put(getDayOfWeek(day), sched);
      }
    } catch (NumberFormatException e) { // thrown when hour or minute is not a number.
      throw new ParseException(e.getMessage(), 0);
    } catch (IllegalArgumentException e) { // thrown when day of week is malformed
      throw new ParseException(e.getMessage(), 0);
    }
  }

  /**
   * Streams out this schedule to a format conducive for parsing.
   * 
   * @return a string representing this schedule
   */
  public String stream() {
    // Writes days Sunday to Saturday with times in ascending order and omits empty days, for
    // example "monday=<t1>,<t2>;\nfriday=<t3>".
    StringBuilder result = new StringBuilder();

    for (int day = BASE; day < BASE + 7; ++day) {
      String key = getDayOfWeek(day);

      HourMinute[] schedule = getSchedule(day);
      if (schedule != null && schedule.length > 0) {
        if (result.length() > 0) {
          result.append(";\n"); //$NON-NLS-1$
        }

        result.append(key);
        result.append("="); //$NON-NLS-1$

        for (int i = 0; i < schedule.length; ++i) {
          if (i > 0) {
            result.append(","); //$NON-NLS-1$
          }

          result.append(schedule[i].stream());
        }
      }
    }

    return result.toString();
  }

  /**
   * Returns this descriptions of the scheduled times.
   * 
   * @return the description of the scheduled times.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    if (!this.enabled) {
      return "disabled"; //$NON-NLS-1$
    }

    // Day order follows the HashMap, and times appear in stored order. Times are joined with ';',
    // unlike the ',' used by stream.
    for (Map.Entry<Integer, List<HourMinute>> sched : this.schedule.entrySet()) {
      if (sched.getKey() == null) {
        continue;
      }

      int day = sched.getKey() - BASE;
      if (day >= 0 && day < DAYS_OF_WEEK.length) {

        List<HourMinute> times = sched.getValue();
        if (times == null || times.size() == 0) {
          continue;
        }

        if (result.length() > 0) {
          result.append(", "); //$NON-NLS-1$
        }

        result.append(DAYS_OF_WEEK[day].substring(0, 3));
        result.append(" @ "); //$NON-NLS-1$

        for (int i = 0; i < times.size(); ++i) {
          if (i > 0) {
            result.append(";"); //$NON-NLS-1$
          }

          result.append(times.get(i).toString());
        }
      }
    }

    return result.toString();
  }
}
