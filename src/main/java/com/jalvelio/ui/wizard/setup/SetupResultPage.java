/*
 * The setup wizard's last page. It reports that setup is done and leaves Finish as the only way
 * out.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * The setup wizard's last page: tells that setup is done; only Finish is offered.
 */
class SetupResultPage extends WizardPage {

    SetupResultPage(StringResource strRes) {
        super(strRes.getString("ui.wizard.setup.results"));
        setLayout(new MigLayout("ins 0, fill"));
        add(new JLabel(strRes.getString("ui.wizard.setup.results.done")), "gaptop 20, growx");
    }

    @Override
    public boolean needsProgress() {
        return false;
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        // Back and Cancel are hidden, and the Next button takes the Finish action, so the page can
        // only be left by finishing.
        getController().getBackBtn().setVisible(false);
        getController().getNextBtn().setAction(getController().getFinishAction());
        getController().getCancelBtn().setVisible(false);
    }
}
