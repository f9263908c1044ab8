package com.jalvelio.ui.instantdata;

import java.util.Optional;

/**
 * Posted when instant data becomes usable or not; the tooltip, when present, tells the user why.
 */
public class InstantDataSettingsChangeEvent {
    private final boolean enable;
    private final Optional<String> tooltip;

    public InstantDataSettingsChangeEvent(boolean enable, Optional<String> tooltip) {
        this.enable = enable;
        this.tooltip = tooltip;
    }

    public boolean isEnable() {
        return enable;
    }

    public Optional<String> getTooltip() {
        return tooltip;
    }
}
