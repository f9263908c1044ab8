package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.InvalidateSelectionEvent;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies a completed account wizard: the service now backs up to another account, so the screens
 * load their selections again.
 */
@Component
public class AccountWizardActionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountWizardActionService.class);
    private final EventBus eventBus;

    @Autowired
    AccountWizardActionService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void save(AccountSummaryModel model) {
        LOGGER.info("Account wizard completed, account registered: {}", model.isRegistered());
        eventBus.post(new InvalidateSelectionEvent());
    }
}
