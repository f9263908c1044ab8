package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

/**
 * How often a failed connection is tried again. Its one bean is
 * {@link com.jalvelio.agentservice.backup.browse.download.MaximumRetrySetting}, which gives it key and default.
 */
public abstract class ConnectionRetryCountSetting extends IntegerSetting {

    protected ConnectionRetryCountSetting(String key, int defaultValue) {
        super(key, defaultValue);
    }
}
