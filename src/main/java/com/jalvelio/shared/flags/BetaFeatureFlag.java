package com.jalvelio.shared.flags;

import com.jalvelio.common.Flag;

/**
 * Features still in beta. Each is on when its system property or environment variable, e.g.
 * com.talrotro.beta.linux_fsb, is "true", or when it is switched on while running, as the
 * service's -beta argument does for the developer mode.
 */
public enum BetaFeatureFlag implements Flag {
    LINUX_FSB,
    LINUX_FSB_DISTRO_CHECK_IGNORED,
    UI_DEVELOPER_MODE,
    UI_SHOW_BROWSE_API;

    private final String key = "com.talrotro.beta." + name().toLowerCase();
    private volatile Boolean enabled;

    public String getKey() {
        return key;
    }

    /**
     * A value set here wins over the property and the environment.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        Boolean value = enabled;
        return value != null ? value : Flag.isEnabled(key);
    }
}
