package com.jalvelio.ui.insight;

import com.jalvelio.common.StringResource;

import java.awt.Component;

import javax.swing.JComponent;

public final class InsightUiUtils {

    private InsightUiUtils() {
    }

    /**
     * Shows, enables and explains the insight scan's component (and its separator) as the event
     * says.
     */
    public static void handleComponentChange(InsightScanActionChangeEvent event, JComponent component,
                                             Component separator, StringResource strRes) {
        component.setVisible(event.isVisible());
        separator.setVisible(event.isVisible());
        component.setEnabled(event.isEnabled());
        component.setToolTipText(event.getTooltipKey().map(strRes::getString).orElse(null));
    }
}
