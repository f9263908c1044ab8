package com.jalvelio.ui.insight;

import java.util.Optional;

/**
 * Posted when the insight scan becomes available or not: whether its menu entry shows, whether it
 * can be started, and the message key of the tooltip that says why not.
 */
public class InsightScanActionChangeEvent {
    private final boolean visible;
    private final boolean enabled;
    private final Optional<String> tooltipKey;

    public InsightScanActionChangeEvent(boolean visible, boolean enabled, Optional<String> tooltipKey) {
        this.visible = visible;
        this.enabled = enabled;
        this.tooltipKey = tooltipKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Optional<String> getTooltipKey() {
        return tooltipKey;
    }
}
