package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class ConnectionRetryCountSetting extends IntegerSetting {

    public static final String KEY = "backup.max_retry";

    public ConnectionRetryCountSetting() {
        super(KEY, 10);
    }
}
