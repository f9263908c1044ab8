package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

/**
 * Delay in milliseconds before a failed connection is tried again. Its one bean is
 * {@link com.jalvelio.agentservice.backup.browse.download.RetryDelaySetting}, which gives it key and default.
 */
public abstract class ConnectionRetryDelaySetting extends IntegerSetting {

    protected ConnectionRetryDelaySetting(String key, int defaultValue) {
        super(key, defaultValue);
    }
}
