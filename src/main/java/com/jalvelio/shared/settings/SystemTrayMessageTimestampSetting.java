/*
 * Spring component for a long setting stored under runner.message.timestamp, whose default is 0.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayMessageTimestampSetting extends LongSetting {

    public static final String KEY = "runner.message.timestamp";

    public SystemTrayMessageTimestampSetting() {
        super(KEY, 0L);
    }
}
