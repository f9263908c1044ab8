/*
 * Opens the combined account and backup setup wizard from a UI event and saves the parts the user
 * completed once the dialog returns. It begins settings and schedule transactions, lets the backup
 * service build its model from them, builds the wizard view through SetupWizardDialogFactory, and
 * shows it in a dialog. Afterward it reads completion from the account summary model and the
 * backup model. The same two transactions go to the backup model and to the final backup save.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.schedule.ConnectedUiSchedule;
import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.ConnectedUiDefaults;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;
import com.jalvelio.ui.wizard.account.AccountSummaryModel;
import com.jalvelio.ui.wizard.account.AccountWizardActionService;
import com.jalvelio.ui.wizard.backup.BackupWizardActionService;
import com.jalvelio.ui.wizard.backup.BackupWizardModel;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetupWizardAction extends AbstractAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizardAction.class);
    private final ConnectedUiSchedule schedule;
    private final ConnectedUiSettings settings;
    private final ConnectedUiDefaults defaults;
    private final SetupWizardDialogFactory setupWizardDialogFactory;
    private final AccountWizardActionService accountWizardActionService;
    private final BackupWizardActionService backupWizardActionService;
    private final SetupWizardActionService setupWizardActionService;
    private final WizardUiProxyModelContext proxyModelContext;

    /**
     * Spring-injected; the action name is looked up under the ui.wizard.setup key.
     */
    @Autowired
    SetupWizardAction(StringResource strRes,
                      ConnectedUiSchedule schedule,
                      ConnectedUiSettings settings,
                      ConnectedUiDefaults defaults,
                      SetupWizardDialogFactory setupWizardDialogFactory,
                      AccountWizardActionService accountWizardActionService,
                      BackupWizardActionService backupWizardActionService,
                      SetupWizardActionService setupWizardActionService,
                      WizardUiProxyModelContext proxyModelContext) {
        super(strRes.getString("ui.wizard.setup"));
        this.schedule = schedule;
        this.settings = settings;
        this.defaults = defaults;
        this.setupWizardDialogFactory = setupWizardDialogFactory;
        this.accountWizardActionService = accountWizardActionService;
        this.backupWizardActionService = backupWizardActionService;
        this.setupWizardActionService = setupWizardActionService;
        this.proxyModelContext = proxyModelContext;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        LOGGER.debug("Show setup wizard");
        // The event source must be an AWT Component, otherwise this cast throws
        // ClassCastException. Its ancestor window is the parent for the dialog and the backup
        // service calls.
        Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
        // This local variable hides the field of the same name, so the field is reached through
        // this.defaults.
        DefaultsDto defaults = this.defaults.getDefaults();
        UiSettingsTransaction settingsTransaction = settings.beginTransaction();
        UiScheduleTransaction scheduleTransaction = schedule.beginTransaction(true);
        BackupWizardModel backupWizardModel = backupWizardActionService.create(window, scheduleTransaction, settingsTransaction);
        // A null backup model ends the action before any dialog or proxy model is created.
        if (backupWizardModel == null) { return; }
        UiProxyModelContext.ProxyModel proxyModel = proxyModelContext.loadFromSource();
        WizardContentView view = setupWizardDialogFactory.create(defaults, settingsTransaction, backupWizardModel, proxyModel);
        UiDialog wizard = new UiDialog(window, view);
        wizard.setLocationRelativeTo(window);
        wizard.setVisible(true);
        // Everything from here on runs after setVisible returns and takes its input from the
        // models the wizard filled. The summary model may be null, so both account saves test it
        // first.
        AccountSummaryModel accountSummaryModel = view.getDataModel(AccountSummaryModel.class);
        // Saves run in a fixed order: the account first, then the backup with the window and both
        // transactions, then the setup service with the same account summary.
        if (accountSummaryModel != null && accountSummaryModel.isCompleted()) {
            accountWizardActionService.save(accountSummaryModel);
        }
        if (backupWizardModel.isCompleted()) {
            backupWizardActionService.save(window, scheduleTransaction, settingsTransaction);
        }
        if (accountSummaryModel != null && accountSummaryModel.isCompleted()) {
            setupWizardActionService.save(accountSummaryModel);
        }
    }

    /**
     * Creation contract that takes the parent frame for the action.
     */
    public static interface Factory {
        SetupWizardAction create(JFrame parent);
    }
}
