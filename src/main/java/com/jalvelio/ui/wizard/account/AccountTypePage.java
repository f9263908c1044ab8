/*
 * Lets the user choose between creating a new account, which is preselected, and reconnecting to
 * an existing one, using two radio buttons in one group. An info panel is shown only while the
 * reconnect option is selected, toggled by the buttons' action listeners. getData takes a snapshot
 * of the choice as an anonymous AccountTypeModel, and getDataType reports the interface as the
 * data type.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AccountTypePage extends WizardPage {
    /**
     * Only the reconnect button is kept, because the group makes the create option its complement
     * and getData reads only this one.
     */
    private final JRadioButton oldUserRb;

    AccountTypePage(StringResource strRes, UiStyles.WizardStyle style) {
        super(strRes.getString("ui.wizard.backup.account.type"));
        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        JLabel heading = new JLabel(strRes.getString("ui.wizard.backup.account.type.option.heading"));
        heading.setFont(style.getHeadingFont());
        add(heading, "gaptop 20, spanx, wrap");
        ButtonGroup newUserBg = new ButtonGroup();
        JRadioButton newUserRb = new JRadioButton(strRes.getString("ui.wizard.backup.account.type.option.create"), true);
        oldUserRb = new JRadioButton(strRes.getString("ui.wizard.backup.account.type.option.reconnect"));
        newUserBg.add(oldUserRb);
        newUserBg.add(newUserRb);
        add(newUserRb, "gapleft 10, gaptop 10, wrap");
        add(oldUserRb, "gapleft 10, wrap");

        final UiInfoLabel panel = new UiInfoLabel(strRes.getString("ui.wizard.backup.account.type.info.heading"),
                "<ol>",
                "<li>", strRes.getString("ui.wizard.backup.account.type.info.create"),
                "<li>", strRes.getString("ui.wizard.backup.account.type.info.reconnect"),
                "<ul>");

        // Hidden at the start to match the preselected create option.
        panel.setVisible(false);

        add(panel, "growx, gaptop 20");

        newUserRb.addActionListener(e -> panel.setVisible(false));
        oldUserRb.addActionListener(e -> panel.setVisible(true));
    }

    @Override
    public AccountTypeModel getData() {
        // Captured in a local variable, so a model already returned keeps its value if the
        // selection changes later.
        boolean r = oldUserRb.isSelected();
        return new AccountTypeModel() {

            @Override
            public boolean isReconnect() {
                return r;
            }

            @Override
            public String toString() {
                return "Reconnect: " + isReconnect();
            }
        };
    }

    @Override
    public Class<?> getDataType(Object data) {
        return AccountTypeModel.class;
    }

    @Override
    public void onEnter(List<WizardPage> path) {
    }
}
