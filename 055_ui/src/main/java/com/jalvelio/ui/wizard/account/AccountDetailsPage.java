/*
 * Collects an account name, a password and an encryption key for a wizard step, using a MigLayout
 * form inside a scroll pane whose rows depend on the model's reconnect and confirmation flags. On
 * entry the page checks Caps Lock right away and then every 200 ms, showing a hint under both
 * secret fields. It also swaps the wizard's Next action for a ValidateNextAction bound to this
 * page; on exit it stops the timer and restores the controller's own Next action. validateControls
 * runs the model's checks in order and shows the first failure in the matching warning label.
 * getData copies the field values into the shared model.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class AccountDetailsPage extends WizardPage implements ValidateOnNextWizardPage {
	private static final Color COLOR_ERROR_LABEL = Color.orange;
	private final StringResource strRes;
	private final AccountDetailsModel model;
	private ContentScrollPanel detailPanel;
	/**
	 * Two labels show the same Caps Lock state, one under the password field and one under the key
	 * field; every update copies capsOn's visibility into capsOn2.
	 */
	private final JLabel capsOn;
	private final JLabel capsOn2;
	private final JTextField accountNameTextField;
	private final JPasswordField passwordTextField;
	private final JPasswordField passwordConfirmTextField;
	/**
	 * warning1 shows failures from the account-name and password checks, and warning2 shows
	 * failures from the key check, each with text from the error's toText.
	 */
	private final JLabel warning1;
	private final JPasswordField keyTextField;
	private final JPasswordField keyConfirmTextField;
	private final JLabel warning2;
	/**
	 * Created on the first onEnter and reused when the page is entered again.
	 */
	private Timer capsTimer;

	/**
	 * Both tracking methods return false, so the form keeps its preferred size and the scroll pane
	 * adds scroll bars instead of squeezing it. The 1x1 preferred viewport size keeps the scroll
	 * pane from asking the page's BorderLayout for the form's full size.
	 */
	private static class ContentScrollPanel extends JPanel implements Scrollable {

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return new Dimension(1, 1);
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 1;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 10;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
	/**
	 * The scroll pane has no border and fills the CENTER of the page's BorderLayout.
	 */
	private void addDetailScrollPane(ContentScrollPanel scrollView) {

		JScrollPane detailScrollPane = new JScrollPane(scrollView);
		detailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		detailScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		detailScrollPane.setBorder(BorderFactory.createEmptyBorder());
		add(detailScrollPane, BorderLayout.CENTER);
	}

	AccountDetailsPage(StringResource strRes, UiStyles.WizardStyle style, AccountDetailsModel model, SetupConnectionAction setupConnectionAction, PasswordFactory passwordFactory) {
		super(strRes.getString("ui.wizard.backup.account.details"));
		this.strRes = strRes;
		this.model = model;
		setLayout(new BorderLayout());
		detailPanel = new ContentScrollPanel();
		// The first column holds labels fixed at their preferred width, followed by a 10 px gap;
		// fields added with growx stretch across the second column.
		detailPanel.setLayout(new MigLayout("fillx, ins 0", "[pref!]10[]"));

		accountNameTextField = new JTextField();
		passwordTextField = passwordFactory.createPasswordField();
		passwordConfirmTextField = passwordFactory.createPasswordField();
		keyTextField = passwordFactory.createPasswordField();
		keyConfirmTextField = passwordFactory.createPasswordField();



		customizeTextFieldBehaviour(accountNameTextField);
		customizeTextFieldBehaviour(passwordTextField);
		customizeTextFieldBehaviour(passwordConfirmTextField);
		// When the key confirmation field is shown, Enter in the key field moves focus to it;
		// otherwise Enter in the key field triggers the Next button's action.
		customizeTextFieldBehaviour(keyTextField, model.isConfirmKey()? defaultTransferFocusAction():invokeNextButtonAction());
		customizeTextFieldBehaviour(keyConfirmTextField, invokeNextButtonAction());

		//first section
		JLabel label = new JLabel(model.isReconnectMode()? strRes.getString("ui.wizard.backup.account.reconnect") : strRes.getString("ui.wizard.backup.account.new"));
		label.setFont(style.getHeadingFont());

		detailPanel.add(label, "gaptop 20, spanx, wrap");

		detailPanel.add(Box.createVerticalStrut(10), "wrap");



		//fields

		//name
		JLabel usenameL = new JLabel(strRes.getString("ui.wizard.backup.account.name"));
		detailPanel.add(usenameL, "gapleft 10");

		detailPanel.add(accountNameTextField, "growx, wrap");
		accountNameTextField.setText(model.defaultUsername());
		detailPanel.add(Box.createVerticalStrut(5), "wrap");


		//password
		JLabel usePassword = new JLabel(strRes.getString("ui.wizard.backup.account.password"));
		detailPanel.add(usePassword, "gapleft 10");
		detailPanel.add(passwordTextField, "growx, wrap");
		passwordTextField.setText("");
		JLabel lengthHint = new JLabel(strRes.getString("ui.wizard.backup.account.password.minimum.length"));
		lengthHint.setForeground(Color.GRAY);

		// skip leaves the label column empty, and split 3 packs the hint, the Caps Lock label and
		// a zero-width strut into the field column's cell, with the strut ending the row.
		detailPanel.add(lengthHint, "skip, split 3");
		capsOn = new JLabel(strRes.getString("ui.wizard.backup.account.caps.lock.on"));
		capsOn.setFont(capsOn.getFont().deriveFont(Font.BOLD));
		capsOn.setVisible(false);
		// With hidemode 2 the hidden label takes zero size and zero gaps, so the hint keeps its
		// place.
		detailPanel.add(capsOn, "hidemode 2, gapleft 10");
		detailPanel.add(Box.createHorizontalStrut(0), "wrap");

		// The confirmation fields are always created and always passed to validation, but they are
		// only added to the form when the model asks for confirmation.
		if (model.isConfirmPassword()) {
			JLabel conPassword = new JLabel(strRes.getString("ui.wizard.backup.account.password.confirm"));
			detailPanel.add(conPassword, "gapleft 10");
			detailPanel.add(passwordConfirmTextField, "growx, wrap");
		}
		warning1 = new JLabel(strRes.getString("ui.wizard.backup.account.passwords.mismatch"));
		warning1.setForeground(COLOR_ERROR_LABEL);

		warning1.setName("Warning1");

		warning1.setVisible(false);
		// With hidemode 3 a hidden warning takes no grid cell, so no blank row is left under the
		// fields.
		detailPanel.add(warning1, "skip, hidemode 3, wrap");

		detailPanel.add(Box.createVerticalStrut(10), "wrap");



//second section
		label = new JLabel(strRes.getString("ui.wizard.backup.account.heading"));
		label.setFont(style.getHeadingFont());
		detailPanel.add(label, "spanx, wrap");

		detailPanel.add(Box.createVerticalStrut(10), "wrap");


//fields

		//key
		JLabel encrypkeyL = new JLabel(strRes.getString("ui.wizard.backup.account.key"));
		detailPanel.add(encrypkeyL, "gapleft 10");
		keyTextField.setText("");
		detailPanel.add(keyTextField, "growx, wrap");
		lengthHint = new JLabel(strRes.getString("ui.wizard.backup.account.key.minimum.length"));
		lengthHint.setForeground(Color.GRAY);
		detailPanel.add(lengthHint, "skip, split 3");

		capsOn2 = new JLabel(strRes.getString("ui.wizard.backup.account.caps.lock.on"));
		capsOn2.setFont(capsOn2.getFont().deriveFont(Font.BOLD));
		capsOn2.setVisible(false);
		detailPanel.add(capsOn2, "hidemode 2, gapleft 10");
		detailPanel.add(Box.createHorizontalStrut(0), "wrap");

		if (model.isConfirmKey()) {
			JLabel enckeyconL = new JLabel(strRes.getString("ui.wizard.backup.account.key.confirm"));
			detailPanel.add(enckeyconL, "gapleft 10");
			detailPanel.add(keyConfirmTextField, "growx, wrap");
		}

		warning2 = new JLabel(strRes.getString("ui.wizard.backup.account.keys.mismatch"));
		warning2.setForeground(COLOR_ERROR_LABEL);
		warning2.setName("Warning2");
		warning2.setVisible(false);
		detailPanel.add(warning2, "skip, hidemode 3, wrap");

		// The red notice spans the full width and only appears when the key must be confirmed.
		if (model.isConfirmKey()) {
			UiInfoLabel warningLabel = new UiInfoLabel(strRes.getString("ui.wizard.backup.account.warning"));
			warningLabel.setForeground(Color.RED);
			detailPanel.add(warningLabel, "growx, span, gaptop 10");
		}

		// A hyperlink at the bottom right runs the setup-connection action.
		detailPanel.add(new JXHyperlink(setupConnectionAction), "span, gaptop 10, align right");
		addDetailScrollPane(detailPanel);
	}
	/**
	 * Only the name, the password and the key are copied, without validation; the confirmation
	 * values stay in their fields.
	 */
	@Override
	public AccountDetailsModel getData() {
		model.setAccountName(accountNameTextField.getText());
		model.setPassword(passwordTextField.getPassword());
		model.setEncryptionKey(keyTextField.getPassword());
		return model;
	}

	@Override
	public void startActiveValidation() {
		// All five fields are passed, including confirmation fields that may not be on the form.
		monitorInputs(Arrays.asList(accountNameTextField, passwordTextField, passwordConfirmTextField, keyTextField,keyConfirmTextField));
	}

	@Override
	public boolean validateControls() {
		// Both warnings are hidden first, so a message from an earlier attempt does not stay on
		// screen after its cause is fixed.
		warning1.setVisible(false);
		warning2.setVisible(false);
		try {
			// The name is checked before the password, and the first ValidationException ends the
			// method. For example, an invalid name together with mismatched keys shows only
			// warning1, and the key check never runs.
			model.validateAccountName(accountNameTextField.getText());
			model.validatePassword(passwordTextField.getPassword(), passwordConfirmTextField.getPassword());
		} catch (ValidationException e) {
			warning1.setText(e.getError().toText(strRes));
			warning1.setVisible(true);
			return false;
		}
		try {
			model.validateKey(keyTextField.getPassword(), keyConfirmTextField.getPassword());
		} catch (ValidationException e) {
			warning2.setText(e.getError().toText(strRes));
			warning2.setVisible(true);
			return false;
		}

		//reset warnings
		warning1.setVisible(false);
		warning2.setVisible(false);
		return true;
	}
	private Timer createCapsTimer() {
		// A javax.swing.Timer fires on the event dispatch thread, so the labels can be changed
		// directly. getLockingKeyState throws on platforms that cannot report the key, and the
		// empty catch then leaves the labels as they were.
		Timer timer = new Timer(200, e -> {
			try {
				capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
				capsOn2.setVisible(capsOn.isVisible());
			} catch (Exception e1) {
				//empty
			}
		});
		timer.setCoalesce(true);
		return timer;
	}

	@Override
	public void onEnter(List<WizardPage> path) {
		try {
			// Checking once before the timer starts means the hint is correct at once instead of
			// after the first 200 ms tick.
			capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
			capsOn2.setVisible(capsOn.isVisible());
		} catch (Exception e) {
			//empty
		}
		if (capsTimer == null)
			capsTimer = createCapsTimer();
		capsTimer.start();
		// From here on, Next goes through this page's validation until onExit puts the
		// controller's action back.
		getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
	}
	@Override
	public void onExit(List<WizardPage> path) {
		// Needs onEnter to have run first, because capsTimer is only created there.
		capsTimer.stop();
		getController().getNextBtn().setAction(getController().getNextAction());
	}
	@Override
	public Component getDefaultFocusElement() {
		return accountNameTextField;
	}

	/**
	 * Holds the page's dependencies. Each createWizardPage call builds a new model by applying the
	 * function to the connection settings that typeModelSupplier returns at that moment.
	 */
	static class Creator implements WizardPageCreator {
		private final StringResource strRes;
		private final UiStyles.WizardStyle style;
		private final Function<AccountConnectionSettingsModel, AccountDetailsModel> accountDetailsModelSupplier;
		private final SetupConnectionAction setupConnectionAction;
		private final PasswordFactory passwordFactory;
		private final Supplier<AccountConnectionSettingsModel> typeModelSupplier;

		Creator(StringResource strRes, UiStyles.WizardStyle style, Function<AccountConnectionSettingsModel,AccountDetailsModel> accountDetailsModelSupplier,
				SetupConnectionAction setupConnectionAction, PasswordFactory passwordFactory,
				Supplier<AccountConnectionSettingsModel> typeModelSupplier) {
			this.strRes = strRes;
			this.style = style;
			this.accountDetailsModelSupplier = accountDetailsModelSupplier;
			this.setupConnectionAction = setupConnectionAction;
			this.passwordFactory = passwordFactory;
			this.typeModelSupplier = typeModelSupplier;
		}

		@Override
		public WizardPage createWizardPage() {
			return new AccountDetailsPage(strRes, style, accountDetailsModelSupplier.apply(typeModelSupplier.get()), setupConnectionAction, passwordFactory);
		}
	}
}
