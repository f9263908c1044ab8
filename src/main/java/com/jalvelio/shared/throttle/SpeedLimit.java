/*
 * Pairs a limit id with a speed in bytes; a speed of zero means the limit is unlimited.
 */
package com.jalvelio.shared.throttle;

public class SpeedLimit {
  private final SpeedLimitId id;
  private final long speed;

  public SpeedLimit( SpeedLimitId id, long speed ) {
    this.id = id;
    this.speed = speed;
  }

  public SpeedLimitId getId() {
    return id;
  }

  public long getSpeed() {
    return speed;
  }

  public boolean isUnlimited() {
    return speed == 0;
  }
}
