/*
 * Registers as a Spring component an integer setting under KEY defaulting to 60 * 1000 = 60000
 * milliseconds, one minute.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Timeout in milliseconds.
 */
@Component
public class OioSocketReadTimeoutSetting extends IntegerSetting {

    public static final String KEY = "oio.socket.read.timeout";

    public OioSocketReadTimeoutSetting() {
        super(KEY, 60 * 1000);
    }
}
