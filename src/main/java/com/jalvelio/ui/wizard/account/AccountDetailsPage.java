/*
 * Builds the wizard page where the user enters an account name, a password and an encryption key,
 * backed by a shared AccountDetailsModel. The constructor lays out a two-column MigLayout grid,
 * adds the confirm fields only when the model requires them, and prefills the name from the
 * model's default. onEnter starts a timer that polls Caps Lock and replaces the Next action with a
 * ValidateNextAction built on this page. onExit stops that timer and restores the controller's
 * usual Next action, so it needs onEnter to have run first. validateControls shows the first
 * failing rule in one of two warning labels, and getData copies the field contents into the model.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class AccountDetailsPage extends WizardPage implements ValidateOnNextWizardPage {
    /**
     * Used for both the password and the key warning labels.
     */
    private static final Color COLOR_ERROR_LABEL = Color.orange;

    private final StringResource strRes;
    private final AccountDetailsModel model;

    private final JLabel capsOn;
    private final JLabel capsOn2;
    private final JTextField accountNameTextField;
    private final JPasswordField passwordTextField;
    private final JPasswordField passwordConfirmTextField;
    private final JLabel passwordWarningLabel;

    private final JPasswordField keyTextField;
    private final JPasswordField keyConfirmTextField;
    private final JLabel keyWarningLabel;

    /**
     * Created on the first onEnter and reused on later entries, so returning to the page does not
     * stack a second polling timer.
     */
    private Timer capsTimer = null;

    AccountDetailsPage(StringResource strRes, UiStyles.WizardStyle style, AccountDetailsModel model, SetupConnectionAction setupConnectionAction) {
        super(strRes.getString("ui.wizard.backup.account.details"));
        this.strRes = strRes;
        this.model = model;

        // Column one holds the labels at their fixed preferred width and column two holds the
        // fields, with a 10 px gap between them and no outer insets.
        setLayout(new MigLayout("fillx, ins 0", "[pref!]10[]"));

        /* Create components and install auto-initiate Next action */
        accountNameTextField = new JTextField();
        passwordTextField = new JPasswordField();
        passwordConfirmTextField = new JPasswordField();
        keyTextField = new JPasswordField();
        keyConfirmTextField = new JPasswordField();

        customizeTextFieldBehaviour(accountNameTextField);
        customizeTextFieldBehaviour(passwordTextField);
        customizeTextFieldBehaviour(passwordConfirmTextField);
        // The key field gets the focus-transfer action only when a confirm-key field follows it;
        // otherwise it is the last input and gets the Next-button action, the same as the
        // confirm-key field.
        customizeTextFieldBehaviour(keyTextField, model.isConfirmKey() ? defaultTransferFocusAction() : invokeNextButtonAction());
        customizeTextFieldBehaviour(keyConfirmTextField, invokeNextButtonAction());

        /* Create layout */

        JLabel label = new JLabel(model.isReconnectMode()
                ? strRes.getString("ui.wizard.backup.account.reconnect")
                : strRes.getString("ui.wizard.backup.account.new")
        );
        label.setFont(style.getHeadingFont());
        add(label, "gaptop 20, spanx, wrap");
        add(Box.createVerticalStrut(10), "wrap");

        JLabel usenameL = new JLabel(strRes.getString("ui.wizard.backup.account.name"));
        add(usenameL, "gapleft 10");
        add(accountNameTextField, "growx, wrap");
        // In reconnect mode defaultUsername returns null, which leaves the name field empty.
        accountNameTextField.setText(model.defaultUsername());

        add(Box.createVerticalStrut(5), "wrap");
        JLabel usePassword = new JLabel(strRes.getString("ui.wizard.backup.account.password"));
        add(usePassword, "gapleft 10");
        add(passwordTextField, "growx, wrap");
        passwordTextField.setText("");
        JLabel lengthHint = new JLabel(strRes.getString("ui.wizard.backup.account.password.minimum.length"));
        lengthHint.setForeground(Color.GRAY);
        // Skips the label column and splits the field cell into three parts: the hint, the Caps
        // Lock label and a zero-width strut that ends the row.
        add(lengthHint, "skip, split 3");
        capsOn = new JLabel(strRes.getString("ui.wizard.backup.account.caps.lock.on"));
        capsOn.setFont(capsOn.getFont().deriveFont(Font.BOLD));
        capsOn.setVisible(false);
        // With hidemode 2, the hidden label takes up neither size nor gaps, so the hint stays put
        // when Caps Lock is off.
        add(capsOn, "hidemode 2, gapleft 10");
        add(Box.createHorizontalStrut(0), "wrap");

        // The confirm field is always created and read by validation, but it is shown only when
        // required; when it is hidden it stays empty and validatePassword ignores it.
        if (model.isConfirmPassword()) {
            JLabel conPassword = new JLabel(strRes.getString("ui.wizard.backup.account.password.confirm"));
            add(conPassword, "gapleft 10");
            add(passwordConfirmTextField, "growx, wrap");
        }

        // The starting text is only a placeholder; validateControls swaps in the actual error,
        // which may be an account-name error, since those are shown here too.
        passwordWarningLabel = new JLabel(strRes.getString("ui.wizard.backup.account.passwords.mismatch"));
        passwordWarningLabel.setForeground(COLOR_ERROR_LABEL);
        passwordWarningLabel.setName("Warning1");
        passwordWarningLabel.setVisible(false);
        // With hidemode 3, the hidden warning is dropped from the layout completely, so its row
        // collapses.
        add(passwordWarningLabel, "skip, hidemode 3, wrap");

        add(Box.createVerticalStrut(10), "wrap");
        label = new JLabel(strRes.getString("ui.wizard.backup.account.heading"));
        label.setFont(style.getHeadingFont());
        add(label, "spanx, wrap");
        add(Box.createVerticalStrut(10), "wrap");
        JLabel encrypkeyL = new JLabel(strRes.getString("ui.wizard.backup.account.key"));
        add(encrypkeyL, "gapleft 10");
        keyTextField.setText("");
        add(keyTextField, "growx, wrap");
        lengthHint = new JLabel(strRes.getString("ui.wizard.backup.account.key.minimum.length"));
        lengthHint.setForeground(Color.GRAY);
        add(lengthHint, "skip, split 3");
        capsOn2 = new JLabel(strRes.getString("ui.wizard.backup.account.caps.lock.on"));
        capsOn2.setFont(capsOn2.getFont().deriveFont(Font.BOLD));
        capsOn2.setVisible(false);
        add(capsOn2, "hidemode 2, gapleft 10");
        add(Box.createHorizontalStrut(0), "wrap");

        if (model.isConfirmKey()) {
            JLabel enckeyconL = new JLabel(strRes.getString("ui.wizard.backup.account.key.confirm"));
            add(enckeyconL, "gapleft 10");
            add(keyConfirmTextField, "growx, wrap");
        }

        keyWarningLabel = new JLabel(strRes.getString("ui.wizard.backup.account.keys.mismatch"));
        keyWarningLabel.setForeground(COLOR_ERROR_LABEL);
        keyWarningLabel.setName("Warning2");
        keyWarningLabel.setVisible(false);
        add(keyWarningLabel, "skip, hidemode 3, wrap");

        // isConfirmKey is true only for new accounts, so this red warning appears only when an
        // account is being created.
        if (model.isConfirmKey()) {
            UiInfoLabel warningLabel = new UiInfoLabel(strRes.getString("ui.wizard.backup.account.warning"));
            warningLabel.setForeground(Color.RED);
            add(warningLabel, "growx, span, gaptop 10");
        }
        add(new JXHyperlink(setupConnectionAction), "span, gaptop 10, align right");
    }

    @Override
    public AccountDetailsModel getData() {
        model.setAccountName(accountNameTextField.getText());
        model.setPassword(passwordTextField.getPassword());
        model.setEncryptionKey(keyTextField.getPassword());
        return model;
    }

    @Override
    public void startActiveValidation() {
        // Includes both confirm fields, even when they are not laid out.
        monitorInputs(Arrays.asList(accountNameTextField, passwordTextField, passwordConfirmTextField,
                keyTextField, keyConfirmTextField));
    }

    @Override
    public boolean validateControls() {
        // Clears both warnings first, so a message from an earlier attempt does not stay visible
        // after its cause is fixed.
        passwordWarningLabel.setVisible(false);
        keyWarningLabel.setVisible(false);
        // Name and password share one try block, so a name failure (for example "ab") is shown in
        // the password warning label and the password and key are not checked.
        try {
            model.validateAccountName(accountNameTextField.getText());
            model.validatePassword(passwordTextField.getPassword(), passwordConfirmTextField.getPassword());
        } catch (ValidationException e) {
            passwordWarningLabel.setText(e.getError().toText(strRes));
            passwordWarningLabel.setVisible(true);

            return false;
        }
        try {
            // Reached only once the name and password pass, so at most one warning label is
            // visible at a time.
            model.validateKey(keyTextField.getPassword(), keyConfirmTextField.getPassword());
        } catch (ValidationException e) {
            keyWarningLabel.setText(e.getError().toText(strRes));
            keyWarningLabel.setVisible(true);
            return false;
        }
        passwordWarningLabel.setVisible(false);
        keyWarningLabel.setVisible(false);
        return true;
    }

    private Timer createCapsTimer() {
        // A Swing timer fires on the event dispatch thread every 200 ms and copies the Caps Lock
        // state to both labels. getLockingKeyState throws UnsupportedOperationException on
        // platforms that cannot report the state; the catch keeps polling quiet there.
        Timer timer = new Timer(200, e -> {
            try {
                capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
                capsOn2.setVisible(capsOn.isVisible());
            } catch (Exception e2) {
                // ignore
            }
        });
        // Merges ticks that pile up while the event thread is busy into one.
        timer.setCoalesce(true);
        return timer;
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        try {
            // An immediate check, so the labels are right before the first 200 ms tick.
            capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
            capsOn2.setVisible(capsOn.isVisible());
        } catch (Exception e) {
            // ignore
        }

        if (capsTimer == null) {
            capsTimer = createCapsTimer();
        }
        capsTimer.start();

        // Next stays bound to the validating action for as long as this page is active.
        getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
    }

    @Override
    public void onExit(List<WizardPage> path) {
        // Stops polling so the timer does not run while other pages are shown.
        capsTimer.stop();
        getController().getNextBtn().setAction(getController().getNextAction());
    }

    @Override
    public Component getDefaultFocusElement() {
        // The account name field gets the initial focus.
        return accountNameTextField;
    }
}
