/*
 * Decides which speed limit applies at a weekday and time from weekly time slots and the speeds
 * behind their limit ids. The factories normalise the slots so that none crosses Monday 00:00
 * except by ending exactly there. This lets lookups compare dates placed in the current
 * Monday-to-Sunday week without wrapping. Times use the system default zone, and isEnabled gates
 * only getCurrentSpeedLimit.
 */
package com.jalvelio.shared.throttle;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

public class ThrottleSchedule {
  private final SpeedLimits speedLimits;
  private final TimeSlots timeSlots;

  /**
   * Worked out on the first isEnabled call and kept until setTimeSlots replaces the slots.
   */
  private Boolean enabled;

  private ThrottleSchedule( SpeedLimits speedLimits, TimeSlots timeSlots ) {
    this.speedLimits = speedLimits;
    this.timeSlots = timeSlots;
  }

  public boolean isEnabled() {
    if ( enabled == null ) {
      enabled = isEnabledInternal();
    }
    return enabled;
  }

  private boolean isEnabledInternal() {
    if ( speedLimits.isUnlimited() ) {
      return false;
    }
    for ( TimeSlot slot : timeSlots ) {
      // Enabled only if some slot refers to an id with a non-zero speed; slots naming absent ids
      // do not count.
      if ( limitSelected( slot.getSpeedLimit() ) ) {
        return true;
      }
    }
    return false;
  }

  public OptionalLong getMinimumConfiguredSpeed() {
    // Long.MAX_VALUE marks that no slot uses a limited speed. For example, slots using ids with
    // speeds 0 and 51200 yield 51200.
    long minimum = Long.MAX_VALUE;
    for ( SpeedLimitId limitId : timeSlots.getSpeedLimitIds() ) {
      OptionalLong optional = speedLimits.getSpeed( limitId );
      if ( !optional.isPresent() ) {
        continue;
      }
      long limit = optional.getAsLong();
      if ( limit < minimum ) {
        minimum = limit;
      }
    }
    if ( minimum == Long.MAX_VALUE ) {
      return OptionalLong.empty();
    }
    return OptionalLong.of( minimum );
  }

  public static ThrottleSchedule createFromConstantLimitInKiloBytes( int limitInKiloBytes ) {
    final SpeedLimitId id = new SpeedLimitId( 1 );
    // 1024L widens before multiplying, so 100 becomes 102400 bytes without int overflow.
    return create( SpeedLimits.constant( id, 1024L * limitInKiloBytes ), TimeSlots.week( id ) );
  }

  public static ThrottleSchedule create( SpeedLimits speedLimits, TimeSlots timeSlots ) {
    return new ThrottleSchedule( speedLimits, new TimeSlots( normalise( timeSlots ) ) );
  }

  private static List<TimeSlot> normalise( Iterable<TimeSlot> timeSlots ) {
    List<TimeSlot> normalised = new ArrayList<>();
    for ( TimeSlot timeSlot : timeSlots ) {
      long startDay = timeSlot.getStartDay().getValue();
      LocalTime startTime = timeSlot.getStartTime();
      long endDay = timeSlot.getEndDay().getValue();
      LocalTime endTime = timeSlot.getEndTime();

      // A slot wraps when it ends on an earlier weekday, or on the same weekday at or before its
      // start time.
      boolean isEndBeforeStart =
          endDay < startDay || endDay == startDay && ( endTime.equals( startTime ) || endTime
              .isBefore( startTime ) );
      if ( isEndBeforeStart ) {
        normalizeTimeSlot( normalised, timeSlot, startDay, startTime, endDay, endTime );
      } else {
        normalised.add( timeSlot );
      }
    }
    return normalised;
  }

  private static void normalizeTimeSlot( List<TimeSlot> normalised, TimeSlot timeSlot, long startDay,
      LocalTime startTime, long endDay, LocalTime endTime ) {
    // Equal start and end means the whole week, kept as a single Monday-to-Monday slot.
    if ( endDay == startDay && endTime.equals( startTime ) ) {
      normalised.add( new TimeSlot( DayOfWeek.MONDAY, DayOfWeek.MONDAY, LocalTime.of( 0, 0 ),
          LocalTime.of( 0, 0 ), timeSlot.getSpeedLimit() ) );

    } else if ( endDay == DayOfWeek.MONDAY.getValue() && endTime.equals( LocalTime.of( 0, 0 ) ) ) {
      // A slot ending exactly at Monday 00:00 already stops at the week boundary, so it is kept as
      // given.
      normalised.add( timeSlot );
    } else {
      splitTimeSlot( normalised, timeSlot, startTime, endTime );
    }
  }

  private static void splitTimeSlot( List<TimeSlot> normalised, TimeSlot timeSlot,
      LocalTime startTime, LocalTime endTime ) {
    // For example, Wednesday 22:00 to Wednesday 06:00 becomes Wednesday 22:00 to Monday 00:00 plus
    // Monday 00:00 to Wednesday 06:00.
    normalised.add( new TimeSlot( timeSlot.getStartDay(), DayOfWeek.MONDAY, startTime,
        LocalTime.of( 0, 0 ), timeSlot.getSpeedLimit() ) );
    normalised.add( new TimeSlot( DayOfWeek.MONDAY, timeSlot.getEndDay(), LocalTime.of( 0, 0 ),
        endTime, timeSlot.getSpeedLimit() ) );
  }

  private boolean limitSelected( SpeedLimitId id ) {
    return speedLimits.getSpeed( id ).isPresent();
  }

  public Optional<SpeedLimitId> getCurrentSpeedLimit() {
    if ( isEnabled() ) {
      return getSpeedLimit( getToday(), LocalTime.now() );
    }
    return Optional.empty();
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

  public Long getCurrentSpeed() {
    long speed = getSpeed( getToday(), LocalTime.now() );
    // Zero, which comes from no matching slot or from an unlimited or unknown id, is reported as
    // null.
    return speed == 0 ? null : speed;
  }

  public long getSpeed( DayOfWeek dayOfWeek, LocalTime time ) {
    // Maps the slot's id to its speed, turning both an empty slot lookup and an empty speed into
    // 0.
    return getSpeedLimit( dayOfWeek, time ).map( speedLimits::getSpeed ).orElse( OptionalLong.empty() )
        .orElse( 0 );
  }

  private boolean intersectsTimeSlot( LocalDateTime queryDate, TimeSlot timeSlot ) {
    LocalDateTime start = createSlotTime( timeSlot.getStartDay(), timeSlot.getStartTime() );
    LocalDateTime end = calculateEndTime( timeSlot, start );
    // The start is inclusive and the end exclusive, so a slot ending at 06:00 no longer applies at
    // 06:00.
    if ( ( queryDate.equals( start ) || queryDate.isAfter( start ) ) && queryDate
        .isBefore( end ) ) {
      return true;
    }
    return false;
  }

  private static LocalDateTime calculateEndTime( TimeSlot timeSlot, LocalDateTime start ) {
    LocalDateTime end = createSlotTime( timeSlot.getEndDay(), timeSlot.getEndTime() );
    // An end at or before the start moves a week forward; for the Monday-to-Monday slot this makes
    // it span seven days.
    if ( end.equals( start ) || end.isBefore( start ) ) {
      end = end.plusDays( 7 );
    }
    return end;
  }

  private DayOfWeek getToday() {
    ZonedDateTime zdt = ZonedDateTime.ofInstant( Instant.now(), ZoneId.systemDefault() );
    return DayOfWeek.from( zdt );
  }

  private static LocalDateTime createSlotTime( DayOfWeek day, LocalTime time ) {
    ZonedDateTime zdt = ZonedDateTime.ofInstant( Instant.now(), ZoneId.systemDefault() );
    DayOfWeek today = DayOfWeek.from( zdt );
    // Places the weekday in the current Monday-to-Sunday week: on a Wednesday, Monday is two days
    // back and Friday two days ahead. Seconds are dropped.
    if ( day.getValue() < today.getValue() ) {
      zdt = zdt.with( TemporalAdjusters.previous( day ) );
    } else if ( day.getValue() > today.getValue() ) {
      zdt = zdt.with( TemporalAdjusters.next( day ) );
    }
    return LocalDateTime.of( zdt.getYear(), zdt.getMonth(), zdt.getDayOfMonth(), time.getHour(),
        time.getMinute() );
  }

  public SpeedLimits getSpeedLimits() {
    return speedLimits;
  }

  public TimeSlots getTimeSlots() {
    return timeSlots;
  }

  public void setTimeSlots( List<TimeSlot> slots ) {
    // Normalises before storing, as create does, and updates the existing TimeSlots in place, so
    // callers holding it from getTimeSlots see the change.
    timeSlots.setTimeSlots( normalise( slots ) );
    enabled = null;
  }

  public static ThrottleSchedule createEmpty() {
    // A zero limit counts as unlimited, so this schedule starts out disabled.
    return createFromConstantLimitInKiloBytes( 0 );
  }
}
