/*
 * Builds the wizard's last page from an AccountResultModel: a fixed message after a reconnect, or
 * a formatted message with the group, user and limit after an account is created. The content is
 * built once, in the constructor. onEnter turns the controller's buttons into a finish-only
 * layout.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.wizard.WizardPage;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class AccountResultPage extends WizardPage {
    private final StringResource strRes;

    private AccountResultModel model;

    AccountResultPage(StringResource strRes, AccountResultModel model) {
        super(strRes.getString("ui.wizard.backup.account.results"));
        this.strRes = strRes;
        this.model = model;
        // With a null model the page gets no layout and no content and stays blank.
        if (model != null) init();
    }

    @Override
    public boolean needsProgress() {
        return false;
    }

    private void init() {
        setLayout(new MigLayout("ins 0, fill"));

        if (model.isReconnect()) {
            JLabel label = new JLabel(strRes.getString("ui.wizard.backup.account.results.reconnected"));
            add(label, "gaptop 20, growx");
        } else {
            // The arguments fill {0} with the group, {1} with the user and {2} with the limit; the
            // html wrapper makes JLabel render any markup in the resource text.
            String content = "<html>" + MessageFormat.format(strRes.getString("ui.wizard.backup.account.results.created"),
                    model.getGroup(), model.getUser(), model.getLimit()) + "</html>";
            JLabel label = new JLabel(content);
            add(label, "gaptop 20, growx");
        }
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        // hide the 'Back' button, this is the last page
        getController().getBackBtn().setVisible(false);
        getController().getNextBtn().setAction(getController().getFinishAction());
        getController().getCancelBtn().setVisible(false);
        // The hidden Cancel button is also bound to the finish action, so anything that triggers
        // it finishes rather than cancels.
        getController().getCancelBtn().setAction(getController().getFinishAction());
    }
}
