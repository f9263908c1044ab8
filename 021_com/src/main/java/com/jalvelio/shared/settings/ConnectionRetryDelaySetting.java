package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Delay in milliseconds.
 */
@Component
public class ConnectionRetryDelaySetting extends IntegerSetting {

    public static final String KEY = "connection.retries.delay";

    public ConnectionRetryDelaySetting() {
        super(KEY, 60 * 1000);
    }
}
