/*
 * An ordered list of weekly time slots that finds the limit id for a weekday and time, and whose
 * contents can be swapped in place. Slot boundaries are placed in the current Monday-to-Sunday
 * week of the system default zone. An end at or before its start is moved a week on.
 */
package com.jalvelio.shared.throttle;

import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TimeSlots implements Iterable<TimeSlot> {
  private final List<TimeSlot> timeSlots;

  public TimeSlots( List<TimeSlot> timeSlots ) {
    this.timeSlots = timeSlots;
  }

  @Override
  public Iterator<TimeSlot> iterator() {
    return timeSlots.iterator();
  }

  public Optional<SpeedLimitId> getSpeedLimit( DayOfWeek dayOfWeek, LocalTime time ) {
    LocalDateTime queryDate = createSlotTime( dayOfWeek, time );
    for ( TimeSlot slot : timeSlots ) {
      if ( intersectsTimeSlot( queryDate, slot ) ) {
        return Optional.of( slot.getSpeedLimit() );
      }
    }
    return Optional.empty();
  }

  /**
   * Duplicate ids collapse into one entry; ThrottleSchedule uses this set to find the lowest
   * configured speed.
   */
  Set<SpeedLimitId> getSpeedLimitIds() {
    return timeSlots.stream().map( TimeSlot::getSpeedLimit )
        .collect( Collectors.toSet() );
  }

  void setTimeSlots( List<TimeSlot> slots ) {
    // Clears and refills the same list, so every holder of this object sees the new slots.
    timeSlots.clear();
    timeSlots.addAll( slots );
  }

  private boolean intersectsTimeSlot( LocalDateTime queryDate, TimeSlot timeSlot ) {
    LocalDateTime start = createSlotTime( timeSlot.getStartDay(), timeSlot.getStartTime() );
    LocalDateTime end = calculateEndTime( timeSlot, start );
    // A query earlier than the slot's start may still fall in a slot that began the previous week.
    // For example, Saturday 22:00 to Tuesday 06:00, checked at Monday 03:00, is shifted back to
    // last Saturday through this Tuesday, and matches.
    if ( queryDate.isBefore( start ) ) {
      start = start.minusDays( 7 );
      end = end.minusDays( 7 );
    }
    return ( queryDate.equals( start ) || queryDate.isAfter( start ) ) && queryDate.isBefore( end );
  }

  private static LocalDateTime calculateEndTime( TimeSlot timeSlot, LocalDateTime start ) {
    LocalDateTime end = createSlotTime( timeSlot.getEndDay(), timeSlot.getEndTime() );
    if ( end.equals( start ) || end.isBefore( start ) ) {
      end = end.plusDays( 7 );
    }
    return end;
  }

  private static LocalDateTime createSlotTime( DayOfWeek day, LocalTime time ) {
    ZonedDateTime zdt = ZonedDateTime.ofInstant( Instant.now(), ZoneId.systemDefault() );
    DayOfWeek today = DayOfWeek.from( zdt );
    if ( day.getValue() < today.getValue() ) {
      zdt = zdt.with( TemporalAdjusters.previous( day ) );
    } else if ( day.getValue() > today.getValue() ) {
      zdt = zdt.with( TemporalAdjusters.next( day ) );
    }
    return LocalDateTime.of( zdt.getYear(), zdt.getMonth(), zdt.getDayOfMonth(), time.getHour(),
        time.getMinute() );
  }

  public static TimeSlots week( SpeedLimitId id ) {
    return new TimeSlots(
        Lists.newArrayList( new TimeSlot( DayOfWeek.MONDAY, DayOfWeek.MONDAY, LocalTime.of( 0, 0 ),
            LocalTime.of( 0, 0 ), id ) ) );
  }
}
