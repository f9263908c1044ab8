/*
 * Registers as a Spring component an integer setting under KEY with a default of 5, meaning five
 * kilobytes per second.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Limit in kilobytes per second.
 */
@Component
public class ConnectionTransferLimitSetting extends IntegerSetting {

    public static final String KEY = "connection.tx.limit";

    public ConnectionTransferLimitSetting() {
        super(KEY, 5);
    }
}
