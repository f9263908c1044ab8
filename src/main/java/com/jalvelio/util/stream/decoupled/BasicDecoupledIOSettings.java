/*
 * Supplies decoupled stream settings by reading the user settings on every call, so a changed
 * setting takes effect on the next query; buffering is always on.
 */
package com.jalvelio.util.stream.decoupled;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.common.stream.DecoupledIOSettings;

public class BasicDecoupledIOSettings implements DecoupledIOSettings {

    private final UserSettings settings;

    public BasicDecoupledIOSettings(UserSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean useBuffer() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return UserSetting.ASYNC_STREAMS_ENABLED.getBoolean(settings);
    }

    /**
     * The setting is multiplied by 1024 twice, so a value of 5 becomes 5,242,880 bytes.
     */
    @Override
    public long getSizeThreshold() {
        // Note: The setting is specified in megabytes but we return bytes
        return UserSetting.ASYNC_STREAMS_SIZE_THRESHOLD.getLong(settings) * 1024L * 1024L;
    }
}
