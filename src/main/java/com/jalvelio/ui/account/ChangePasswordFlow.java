/*
 * Opens the change dialog over a given owner, for either the account password or the account key.
 * The two paths differ only in the controller passed to the content view factory, and that
 * controller supplies the texts, checks and commit.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.dialog.UiDialog;

import javax.swing.JDialog;

import org.springframework.stereotype.Component;

@Component
public class ChangePasswordFlow {
    private final ChangePasswordDialogContentViewFactory contentViewFactory;
    private final ChangeAccountPasswordController changeAccountPasswordController;
    private final ChangeAccountKeyController changeAccountKeyController;

    ChangePasswordFlow(ChangePasswordDialogContentViewFactory contentViewFactory,
                       ChangeAccountPasswordController changeAccountPasswordController,
                       ChangeAccountKeyController changeAccountKeyController) {
        this.contentViewFactory = contentViewFactory;
        this.changeAccountPasswordController = changeAccountPasswordController;
        this.changeAccountKeyController = changeAccountKeyController;
    }

    public void beginAccountPasswordChangeFlow(JDialog owner) {
        beginChangePasswordDialog(owner, changeAccountPasswordController);
    }

    public void beginAccountKeyChangeFlow(JDialog owner) {
        beginChangePasswordDialog(owner, changeAccountKeyController);
    }

    private void beginChangePasswordDialog(JDialog owner, ChangePasswordController controller) {
        UiDialog dialog = new UiDialog(owner, contentViewFactory.create(controller));
        // A new dialog and content view are created on every call.
        dialog.setVisible(true);
    }
}
