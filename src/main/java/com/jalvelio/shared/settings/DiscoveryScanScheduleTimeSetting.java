package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * Empty means the scan runs on the daily check.
 */
@Component
public class DiscoveryScanScheduleTimeSetting extends StringSetting {

    public static final String KEY = "discovery.scan.schedule.time";

    public DiscoveryScanScheduleTimeSetting() {
        super(KEY, "");
    }
}
