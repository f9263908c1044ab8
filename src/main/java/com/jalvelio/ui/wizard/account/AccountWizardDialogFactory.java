/*
 * Builds the content of the account wizard's dialog. The shared wizard dialog factory gets three
 * things: the wizard's title resource, the wizard style from UiStyles, and the pages that
 * AccountWizardStepsFactory makes from the caller's defaults, settings transaction and proxy
 * model.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardDialogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the content of the account wizard's dialog, which ends on its own result page.
 */
@Component
public class AccountWizardDialogFactory {
    private final WizardDialogFactory wizardDialogFactory;
    private final AccountWizardStepsFactory stepsFactory;
    private final UiStyles uiStyles;

    @Autowired
    AccountWizardDialogFactory(WizardDialogFactory wizardDialogFactory, AccountWizardStepsFactory stepsFactory, UiStyles uiStyles) {
        this.wizardDialogFactory = wizardDialogFactory;
        this.stepsFactory = stepsFactory;
        this.uiStyles = uiStyles;
    }

    /**
     * Each call asks the steps factory again, with true as its first argument. The given settings
     * transaction and proxy model are passed straight through to it, so the pages work on the
     * caller's objects.
     */
    public WizardContentView create(UiSettingsTransaction settings, DefaultsDto defaults, UiProxyModelContext.ProxyModel proxyModel) {
        return wizardDialogFactory.createWizard(UiText.resource("ui.wizard.account"), uiStyles.getWizard(),
                stepsFactory.create(true, defaults, settings, proxyModel));
    }
}
