package com.jalvelio.ui.wizard.setup;

import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.wizard.account.AccountSummaryModel;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Ends a setup wizard whose account part completed: the screens take up the new options.
 */
@Component
public class SetupWizardActionService {
    private final EventBus eventBus;

    @Autowired
    SetupWizardActionService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void save(AccountSummaryModel model) {
        if (model.isCompleted()) {
            eventBus.post(OptionsChangedEvent.INSTANCE);
        }
    }
}
