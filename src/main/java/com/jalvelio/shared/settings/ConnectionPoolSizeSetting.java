/*
 * Registers as a Spring component an integer setting under KEY defaulting to 16 * 1024 * 1024 =
 * 16777216 bytes, 16 MiB.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Pool size in bytes.
 */
@Component
public class ConnectionPoolSizeSetting extends IntegerSetting {

    public static final String KEY = "connection.pool.size";

    public ConnectionPoolSizeSetting() {
        super(KEY, 16 * 1024 * 1024);
    }
}
