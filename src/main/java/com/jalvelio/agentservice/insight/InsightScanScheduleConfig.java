/*
 * Contract for starting a daily or fixed-time scan schedule and for stopping both.
 */
package com.jalvelio.agentservice.insight;

import com.jalvelio.util.type.HourMinute;

public interface InsightScanScheduleConfig {
    void startDaily();

    void startProfile(HourMinute time);

    void stop();
}
