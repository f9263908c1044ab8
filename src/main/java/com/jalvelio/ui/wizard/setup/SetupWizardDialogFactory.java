/*
 * Builds a new wizard view for each run of the setup wizard. The view's pages come from an account
 * page factory and a backup page factory joined by SetupPageFactory. Both part factories get the
 * same settings transaction, so account and backup pages share the caller's transaction. The
 * component keeps only long-lived collaborators and creates new page factories on each call.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardDialogFactory;
import com.jalvelio.ui.wizard.account.AccountWizardPageFactory;
import com.jalvelio.ui.wizard.account.AccountWizardStepsFactory;
import com.jalvelio.ui.wizard.backup.BackupWizardModel;
import com.jalvelio.ui.wizard.backup.BackupWizardPageFactory;
import com.jalvelio.ui.wizard.backup.BackupWizardStepsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetupWizardDialogFactory {

    private final StringResource strRes;
    private final UiAccount uiAccount;
    private final WizardDialogFactory wizardDialogFactory;
    private final UiStyles uiStyles;
    private final AccountWizardStepsFactory accountWizardStepsFactory;
    private final BackupWizardStepsFactory backupWizardStepsFactory;

    /**
     * Spring-injected collaborators. uiAccount is passed to every SetupPageFactory for its account
     * cancel action.
     */
    @Autowired
    public SetupWizardDialogFactory(StringResource strRes,
                                    UiAccount uiAccount,
                                    WizardDialogFactory wizardDialogFactory,
                                    UiStyles uiStyles,
                                    AccountWizardStepsFactory accountWizardStepsFactory,
                                    BackupWizardStepsFactory backupWizardStepsFactory) {
        this.strRes = strRes;
        this.uiAccount = uiAccount;
        this.wizardDialogFactory = wizardDialogFactory;
        this.uiStyles = uiStyles;
        this.accountWizardStepsFactory = accountWizardStepsFactory;
        this.backupWizardStepsFactory = backupWizardStepsFactory;
    }

    /**
     * Account pages come first and backup pages second because SetupPageFactory takes them in that
     * order. The title uses the same ui.wizard.setup key as the action name, and the styling comes
     * from the wizard entry of UiStyles.
     */
    public WizardContentView create(DefaultsDto defaults, UiSettingsTransaction transaction, BackupWizardModel model, UiProxyModelContext.ProxyModel proxyModel) {
        AccountWizardPageFactory accountPageFactory = accountWizardStepsFactory.create(false, defaults, transaction, proxyModel);
        BackupWizardPageFactory backupPageFactory = backupWizardStepsFactory.create(model, transaction);
        SetupPageFactory pageFactory = new SetupPageFactory(strRes, accountPageFactory, backupPageFactory, uiAccount);
        return wizardDialogFactory.createWizard(
                UiText.resource("ui.wizard.setup"), uiStyles.getWizard(), pageFactory);
    }

}
