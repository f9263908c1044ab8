/*
 * Registers as a Spring component a boolean setting stored under KEY, with true as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class AsyncStreamProcessingEnabledSetting extends BooleanSetting {

    public static final String KEY = "async_streams.enabled";

    public AsyncStreamProcessingEnabledSetting() {
        super(KEY, true);
    }
}
