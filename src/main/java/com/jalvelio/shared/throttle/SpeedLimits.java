/*
 * Mutable list of speed limits looked up by id, where a stored speed of zero counts as no limit.
 * Lookups use the first entry with a matching id. setSpeed replaces an entry by removing it and
 * appending a new one, so the backing list must be mutable.
 */
package com.jalvelio.shared.throttle;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

public class SpeedLimits implements Iterable<SpeedLimit> {
  private final List<SpeedLimit> speedLimits;

  public SpeedLimits( List<SpeedLimit> speedLimits ) {
    this.speedLimits = speedLimits;
  }

  /**
   * Also true for an empty list, since allMatch holds vacuously.
   */
  public boolean isUnlimited() {
    return speedLimits.stream().allMatch( SpeedLimit::isUnlimited );
  }

  @Override
  public Iterator<SpeedLimit> iterator() {
    return speedLimits.iterator();
  }

  public OptionalLong getSpeed( SpeedLimitId id ) {
    for ( SpeedLimit limit : speedLimits ) {
      if ( limit.getId().equals( id ) ) {
        // A zero speed and an absent id give the same empty result.
        if ( limit.getSpeed() == 0 ) {
          return OptionalLong.empty();
        }
        return OptionalLong.of( limit.getSpeed() );
      }
    }
    return OptionalLong.empty();
  }

  public static SpeedLimits constant( SpeedLimitId id, long speedInBytes ) {
    return new SpeedLimits( Lists.newArrayList( new SpeedLimit( id, speedInBytes ) ) );
  }

  public void setSpeed( SpeedLimitId id, long speedInBytes ) {
    findSpeedLimitById( id ).ifPresent( speedLimits::remove );
    speedLimits.add( new SpeedLimit( id, speedInBytes ) );
  }

  private Optional<SpeedLimit> findSpeedLimitById( SpeedLimitId id ) {
    return speedLimits.stream().filter( speedLimit -> speedLimit.getId().equals( id ) )
        .findFirst();
  }
}
