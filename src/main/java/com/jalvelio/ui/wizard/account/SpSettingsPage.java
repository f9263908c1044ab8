/*
 * Swing wizard page with fields for the server address, group name and group key, laid out in a
 * two-column MigLayout with a hidden red warning label below them. The fields start from the
 * SpSettingsModel defaults; getData copies their current text into that shared model.
 * validateControls runs the model's checks in a fixed order and shows the first failure's message.
 * On entering the page the wizard's Next button gets a ValidateNextAction bound to this page, and
 * on leaving it gets the controller's normal next action back, so the two calls must pair up.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.TextFieldFocusListener;
import com.jalvelio.ui.wizard.WizardPage;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final public class SpSettingsPage extends WizardPage implements ValidateOnNextWizardPage {
    private final StringResource strRes;
    private final SpSettingsModel model;
    private final JTextField serverNameTf;
    private final JTextField groupNameTf;
    private final JPasswordField groupKeyTf;

    private final JLabel warning;

    SpSettingsPage(final StringResource strRes, final UiStyles.WizardStyle style, SpSettingsModel model) {
        super(strRes.getString("ui.wizard.storage.platform.settings"));
        this.strRes = strRes;
        this.model = model;

        // Labels keep a fixed preferred width, then a 10px gap, then the field column fills the
        // remaining width.
        setLayout(new MigLayout("fillx, ins 0", "[pref!]10[fill]"));

        serverNameTf = new JTextField();
        groupNameTf = new JTextField();
        groupKeyTf = new JPasswordField();
        TextFieldFocusListener.setupTextField(serverNameTf);
        TextFieldFocusListener.setupTextField(groupNameTf);
        TextFieldFocusListener.setupTextField(groupKeyTf);

        JLabel heading = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.heading"));
        heading.setFont(style.getHeadingFont());
        add(heading, "gaptop 20, spanx, wrap");

        add(Box.createVerticalStrut(10), "wrap");

        JLabel l = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.address"));
        add(l, "gapleft 10");
        add(serverNameTf, "growx, wrap");

        l = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.group"));
        add(l, "gapleft 10");
        add(groupNameTf, "growx, wrap");

        l = new JLabel(strRes.getString("ui.wizard.storage.platform.settings.group.key"));
        add(l, "gapleft 10");
        add(groupKeyTf, "growx, wrap");

        warning = new JLabel();
        warning.setForeground(Color.red);
        warning.setVisible(false);
        // "skip" leaves the label column empty, so the warning lines up under the fields.
        add(warning, "skip, align left, wrap");

        add(Box.createVerticalStrut(10), "wrap");

        UiInfoLabel panel = new UiInfoLabel(strRes.getString("ui.wizard.storage.platform.settings.footer"));
        add(panel, "span 3, growx");

        serverNameTf.setText(model.defaultAccountServerName());
        groupNameTf.setText(model.defaultBackupGroupName());
        // The default key array is turned into a String because setText takes a String.
        groupKeyTf.setText(new String(model.defaultBackupGroupCreateKey()));

        customizeTextFieldBehaviour(serverNameTf);
        customizeTextFieldBehaviour(groupNameTf);
        // Only the key field, the last one, is passed the extra invokeNextButtonAction() argument.
        customizeTextFieldBehaviour(groupKeyTf, invokeNextButtonAction());
    }

    @Override
    public SpSettingsModel getData() {
        model.setAccountServerName(serverNameTf.getText());
        model.setBackupGroupName(groupNameTf.getText());
        // JPasswordField.getPassword returns a new char array, and the model keeps that array.
        model.setBackupGroupCreateKey(groupKeyTf.getPassword());
        return model;
    }

    @Override
    public void startActiveValidation() {
        // The key field can share the array because JPasswordField extends JTextField.
        monitorInputs(Arrays.asList(new JTextField[]{serverNameTf, groupNameTf, groupKeyTf}));
    }

    @Override
    public boolean validateControls() {
        // Checks run in field order and stop at the first exception, so only one message shows;
        // fixing the address can reveal a group error next.
        try {
            model.validateServerName(serverNameTf.getText());
            model.validateGroupName(groupNameTf.getText());
            model.validateGroupKey(groupKeyTf.getPassword());
            warning.setVisible(false);
            return true;
        } catch (ValidationException ex) {
            warning.setVisible(true);
            warning.setText(ex.getError().toText(strRes));
            return false;
        }
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        // Swapped in on entry so pressing Next runs this page's validation first.
        getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
    }

    @Override
    public void onExit(List<WizardPage> path) {
        // Restores the controller's default Next action so later pages do not keep validating this
        // one.
        getController().getNextBtn().setAction(getController().getNextAction());
    }
}
