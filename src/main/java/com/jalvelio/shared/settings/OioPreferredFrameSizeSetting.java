/*
 * Registers as a Spring component an integer setting under KEY defaulting to 1024 * 1024 = 1048576
 * bytes, one MiB.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Size in bytes.
 */
@Component
public class OioPreferredFrameSizeSetting extends IntegerSetting {

    public static final String KEY = "oio.preferred.frame.size";

    public OioPreferredFrameSizeSetting() {
        super(KEY, 1024 * 1024);
    }
}
