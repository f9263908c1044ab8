/*
 * Builds the account page of the options dialog: the account details from a panel factory, plus
 * buttons that start the password change flow and the key change flow. The page keeps the default
 * validate and save, since the flows save through their own dialogs, and hands back only its
 * panel.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.account.AccountInfoPanelFactory;
import com.jalvelio.ui.account.ChangePasswordFlow;
import com.jalvelio.ui.model.UiAccount;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.springframework.stereotype.Component;

/**
 * The account page: the backup account's details, and the change password and change key flows,
 * which save through their own dialogs.
 */
@Component
class BackupAccountPageFactory implements OptionsPage.Factory {
    private final StringResource strRes;
    private final UiAccount account;
    private final AccountInfoPanelFactory accountInfoPanelFactory;
    private final ChangePasswordFlow changePasswordFlow;

    BackupAccountPageFactory(StringResource strRes, UiAccount account, AccountInfoPanelFactory accountInfoPanelFactory,
                             ChangePasswordFlow changePasswordFlow) {
        this.strRes = strRes;
        this.account = account;
        this.accountInfoPanelFactory = accountInfoPanelFactory;
        this.changePasswordFlow = changePasswordFlow;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.BACKUP_ACCOUNT_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        JPanel panel = new JPanel(new MigLayout("ins 5, wrap 1"));
        // Account info is read once, when the page is built for this opening of the dialog.
        panel.add(accountInfoPanelFactory.createOptionsPagePanel(account.getInfo()));
        JButton passwordButton = new JButton(strRes.getString("ui.change.password"));
        passwordButton.addActionListener(e -> changePasswordFlow.beginAccountPasswordChangeFlow(owner(panel)));
        JButton keyButton = new JButton(strRes.getString("ui.change.key"));
        keyButton.addActionListener(e -> changePasswordFlow.beginAccountKeyChangeFlow(owner(panel)));
        // The two buttons share one row, 15 pixels below the details.
        panel.add(passwordButton, "split 2, gaptop 15");
        panel.add(keyButton);
        return () -> panel;
    }

    /**
     * Looked up at click time because the panel has no window until the dialog holds it. The cast
     * requires the page to sit in a JDialog.
     */
    private static JDialog owner(JComponent page) {
        return (JDialog) SwingUtilities.getWindowAncestor(page);
    }
}
