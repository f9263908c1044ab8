/*
 * Supplies the same decoupled stream settings as a snapshot. The enabled flag and the size
 * threshold are read once, when the object is constructed, so later changes to the user settings
 * are not seen by this instance.
 */
package com.jalvelio.util.stream.decoupled;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.common.stream.DecoupledIOSettings;

/**
 * Settings initialized in constructor
 */
public class SnappedDecoupledIOSettings implements DecoupledIOSettings {

    /**
     * Both values stay fixed for the life of the object.
     */
    private final boolean enabled;
    private final long sizeThreshold;

    public SnappedDecoupledIOSettings(UserSettings settings) {
        enabled = UserSetting.ASYNC_STREAMS_ENABLED.getBoolean(settings);
        // Converted to bytes once here; a setting of 2 is stored as 2,097,152.
        sizeThreshold = UserSetting.ASYNC_STREAMS_SIZE_THRESHOLD.getLong(settings) * 1024L * 1024L;
    }

    @Override
    public boolean useBuffer() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public long getSizeThreshold() {
        // Note: The setting is specified in megabytes but we return bytes
        return sizeThreshold;
    }
}
