package com.jalvelio.ui.log;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Whether the log view shows summaries; kept in the UI settings. A change is posted as a
 * SummaryChangedEvent.
 */
@Component
class LogModel {

    static final class SummaryChangedEvent {
        private SummaryChangedEvent() {
        }
    }

    private final LogSettings settings;
    private final EventBus eventBus;

    @Autowired
    LogModel(LogSettings settings, EventBus eventBus) {
        this.settings = settings;
        this.eventBus = eventBus;
    }

    boolean isSummary() {
        return settings.isSummaryShown();
    }

    void setSummary(boolean summary) {
        if (summary != settings.isSummaryShown()) {
            settings.setSummaryShown(summary);
            eventBus.post(new SummaryChangedEvent());
        }
    }
}
