/*
 * Registers as a Spring component an integer setting stored under KEY, with 30 as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class DataStoreAgentStartupRetrySetting extends IntegerSetting {

    public static final String KEY = "datastore.agent.startup.retry";

    public DataStoreAgentStartupRetrySetting() {
        super(KEY, 30);
    }
}
