package com.jalvelio.shared.throttle;

/**
 * Identifies one of the speed limits a throttle schedule's time slots refer to.
 */
public final class SpeedLimitId {

  private final int id;

  public SpeedLimitId( int id ) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof SpeedLimitId && ( (SpeedLimitId) o ).id == id;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode( id );
  }

  @Override
  public String toString() {
    return "SpeedLimitId{" + id + '}';
  }
}
