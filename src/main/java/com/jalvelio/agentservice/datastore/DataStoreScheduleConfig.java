/*
 * Contract for starting a daily or a set-time scan schedule, and stopping scheduled scans.
 */
package com.jalvelio.agentservice.datastore;

import com.jalvelio.util.type.HourMinute;

public interface DataStoreScheduleConfig {
  void startDaily();

  void startProfile(HourMinute scheduleScanTime);

  void stop();
}
