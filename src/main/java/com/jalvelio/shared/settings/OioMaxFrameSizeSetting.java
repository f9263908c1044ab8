/*
 * Registers as a Spring component an integer setting under KEY defaulting to 16 * 1024 * 1024 =
 * 16777216 bytes.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Size in bytes.
 */
@Component
public class OioMaxFrameSizeSetting extends IntegerSetting {

    public static final String KEY = "oio.max.frame.size";

    public OioMaxFrameSizeSetting() {
        super(KEY, 16 * 1024 * 1024);
    }
}
