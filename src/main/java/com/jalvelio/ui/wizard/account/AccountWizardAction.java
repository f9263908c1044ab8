/*
 * A Spring-managed Swing action that runs the account wizard. After the user confirms a warning,
 * it begins a settings transaction, loads the UI defaults and a proxy model, has the dialog
 * factory build the wizard view from them, and shows it in a UiDialog centred on the calling
 * window. Once setVisible returns, it reads the AccountSummaryModel from the view and passes it to
 * the action service to be saved, only when that model exists and reports itself completed.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.settings.ConnectedUiDefaults;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountWizardAction extends AbstractAction {
    private final StringResource strRes;
    private final ConnectedUiSettings settings;
    private final ConnectedUiDefaults defaults;
    private final AccountWizardActionService actionService;
    private final AccountWizardDialogFactory viewFactory;
    private final WizardUiProxyModelContext proxyModelContext;

    @Autowired
    AccountWizardAction(StringResource strRes, ConnectedUiSettings settings, ConnectedUiDefaults defaults,
                        AccountWizardActionService actionService, AccountWizardDialogFactory viewFactory,
                        WizardUiProxyModelContext proxyModelContext) {
        super(strRes.getString("ui.wizard.account"));
        this.strRes = strRes;
        this.settings = settings;
        this.defaults = defaults;
        this.actionService = actionService;
        this.viewFactory = viewFactory;
        this.proxyModelContext = proxyModelContext;
    }

    private boolean confirm(java.awt.Component owner) {
        // Index 0 is Cancel and is the default button; the method returns true only for index 1,
        // so closing the dialog (CLOSED_OPTION, -1) also counts as cancel.
        Object[] options = {strRes.getString("ui.wizard.cancel"), strRes.getString("ui.wizard.account.run")};
        return JOptionPane.showOptionDialog(owner, strRes.getString("ui.wizard.account.change.warning"),
                strRes.getString("ui.wizard.account.change.confirm"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]) == 1;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be a Component, or this cast fails.
        Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
        if (!confirm(window)) {
            return;
        }

        // the wizard works on its own settings transaction
        var settings = this.settings.beginTransaction();

        // Also shadows the field of the same name: this is the defaults value itself, not its
        // provider.
        var defaults = this.defaults.getDefaults();

        var proxyModel = proxyModelContext.loadFromSource();

        WizardContentView view = viewFactory.create(settings, defaults, proxyModel);
        UiDialog wizard = new UiDialog(window, view);
        wizard.setLocationRelativeTo(window);
        wizard.setVisible(true);

        AccountSummaryModel model = view.getDataModel(AccountSummaryModel.class);
        // null check tolerates that getDataModel returns null
        if (model != null && model.isCompleted()) {
            // A cancelled or unfinished wizard never reaches this save.
            actionService.save(model);
        }
    }
}
