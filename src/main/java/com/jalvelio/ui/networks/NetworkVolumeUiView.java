/*
 * Builds a Swing form for entering a network share path plus optional credentials, and passes the
 * cancel and commit buttons on to a controller. The path field shows a gray hint until focused. A
 * document listener enables commit only for text that starts with the two-backslash prefix, is
 * longer than it and differs from the hint. Subclasses implement commit and may use validation to
 * check credentials first. The controller is attached last in the constructor and drives the view
 * back through the setters, setBusy and setBadPath, while a Look picks the busy and commit texts
 * so one layout serves both adding and editing.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public abstract class NetworkVolumeUiView<T extends NetworkVolumeUiController> {

	protected final T controller;

	protected final JPanel rootPanel;
	final JTextField pathTextField;
	private final UiInfoPanel busyPanel;
	final JLabel errorLabel;
	protected JButton commitButton;
	protected JButton cancelButton;

	private final StringResource strRes;

	/**
	 * Prefix every accepted path must start with; it is two characters long, which is why the
	 * enable check needs a length greater than 2.
	 */
	private static final String NetworkPrefix = "\\\\";
	/**
	 * Hint text shown in gray while the field holds no user input; the enable check treats it as
	 * no path at all.
	 */
	private static final String NetworkPath = "\\\\Server\\Share";

	protected NetworkCredentialsPanelView networkCredentialsPanelView;

	/**
	 * Supplies the texts that differ between adding and editing: the busy message and the commit
	 * button label.
	 */
	interface Look {
		UiText busyText();

		UiText commitText();
	}

	static class AddLook implements Look {
		@Override
		public UiText busyText() {
			return UiText.resource("ui.add.network.volume.busy.add");
		}

		@Override
		public UiText commitText() {
			return UiText.resource("ui.add.network.volume.commit.button.add");
		}
	}

	static class EditLook implements Look {
		@Override
		public UiText busyText() {
			return UiText.resource("ui.add.network.volume.busy.edit");
		}

		@Override
		public UiText commitText() {
			return UiText.resource("ui.add.network.volume.commit.button.edit");
		}
	}

	NetworkVolumeUiView(final StringResource strRes, final UiImages uiImages, final T controller, final Look look) {
		this.controller = controller;
		this.strRes = strRes;

		this.errorLabel = new JLabel();
		errorLabel.setForeground(new Color(255, 153, 42));
		errorLabel.setFont(errorLabel.getFont().deriveFont(Font.BOLD));

		final JLabel pathLabel = new JLabel(strRes.getString("ui.add.network.volume.title"));

		// The field starts out holding the hint, so commit starts disabled as well.
		pathTextField = new JTextField(NetworkPath, 32);
		pathTextField.setForeground(Color.GRAY);

		pathTextField.addFocusListener(new FocusListener() {

			// On focus the hint is swapped for the bare prefix in black, so the user types
			// straight after it.
			public void focusGained(FocusEvent e) {
				if (pathTextField.getText().equals(NetworkPath)) {
					pathTextField.setText(NetworkPrefix);
					pathTextField.setForeground(Color.BLACK);
				}
			}

			public void focusLost(FocusEvent e) {
				// On leaving, an empty field or one holding only the prefix goes back to the gray
				// hint.
				if (pathTextField.getText().isEmpty() || pathTextField.getText().equals(NetworkPrefix)) {
					pathTextField.setText(NetworkPath);
					pathTextField.setForeground(Color.GRAY);
				}
			}
		});

		pathTextField.addKeyListener(new KeyAdapter() {
			// Any typed key hides an earlier error, since that message refers to the old text.
			public void keyTyped(KeyEvent e) {
				errorLabel.setVisible(false);
			}
		});

		pathTextField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent de) {
				changedUpdate(de);
			}

			@Override
			public void removeUpdate(DocumentEvent de) {
				changedUpdate(de);
			}

			@Override
			public void changedUpdate(DocumentEvent de) {
				// Example: the bare two-backslash prefix fails the length test, the prefix
				// followed by a server name passes all three tests, and the hint itself fails only
				// the last test.
				final String path = pathTextField.getText();
				final boolean hasLength = path.length() > 2;
				final boolean hasPrefix = path.startsWith(NetworkPrefix);
				final boolean isHint = path.equals(NetworkPath);
				commitButton.setEnabled(hasLength && hasPrefix && !isHint);
			}
		});

		busyPanel = new UiInfoPanel(strRes, uiImages);
		// The loading message is set once here; setBusy later changes only its visibility.
		busyPanel.showLoading(look.busyText());
		busyPanel.setVisible(false);

		cancelButton = new JButton(strRes.getString("ui.add.network.volume.button.cancel"));
		cancelButton.addActionListener(e -> cancel());
		cancelButton.setEnabled(true);

		commitButton = new JButton(look.commitText().toText(strRes));
		commitButton.addActionListener(e -> commit());
		// Stays disabled until the document listener sees an acceptable path.
		commitButton.setEnabled(false);

		final JPanel panel = new JPanel(new MigLayout("ins 15, fillx"));
		panel.setBackground(Color.WHITE);

		panel.add(pathLabel, "gaptop 15");
		panel.add(pathTextField, "gapleft 4, gaptop 10, growx, push, wrap");

		networkCredentialsPanelView = new NetworkCredentialsPanelView(strRes);
		panel.add(networkCredentialsPanelView.getUI(), "skip, growx, gaptop 20, wrap");

		panel.add(busyPanel.getUI(), "skip, hidemode 2, al right, span, wrap");
		panel.add(errorLabel, "hidemode 2, al right, span, wrap");
		panel.add(new JSeparator(), "gapbottom 5, grow, span, wrap");
		panel.add(cancelButton, "split 2, skip, al right, sg");
		panel.add(commitButton, "al right, sg, wrap");
		panel.setMaximumSize(new Dimension(775, 10000));

		rootPanel = new JPanel(new MigLayout("ins 0, fillx", "[][]", "[][][][][]"));
		rootPanel.setBackground(Color.white);
		rootPanel.add(panel, "wrap, width 0:600:600");

		// Runs last, so the controller receives a view whose components all exist.
		controller.setView(this);
	}

	protected abstract void commit();

	/**
	 * Fails, and shows an error, only when authentication is switched on and the username or
	 * password is null or empty; with authentication off every path passes, and setBadPath writes
	 * the path back into the field.
	 */
	protected boolean validation(String path) {

		if (isAuthenticated()) {
			// check credentials are not null or empty
			if (Strings.isNullOrEmpty(networkCredentialsPanelView.getUsername())
					|| Strings.isNullOrEmpty(networkCredentialsPanelView.getPassword())) {
				setBadPath(path, strRes.getString("localcopy.options.error.credentials.empty"));
				return false;
			}

		}

		return true;
	}

	/*
	 * commands
	 */

	void cancel() {
		controller.onCancel();
	}

	/*
	 * model(ish)
	 */

	void setNetworkPath(String path, boolean enabled) {
		pathTextField.setText(path);
		pathTextField.setEnabled(enabled);
	}

	// NetworkCredentialsPanelView
	void setAuthCheckBox(Boolean selected) {
		networkCredentialsPanelView.setAuthCheckBox(selected);
	}

	void setUsername(String username) {
		networkCredentialsPanelView.setUsername(username);
	}

	void setPassword(Optional<String> password) {
		networkCredentialsPanelView.setPassword(password);
	}

	void setBusy(boolean busy) {
		// Starting a busy phase hides any stale error; ending one leaves the error label as it is.
		if (busy) {
			errorLabel.setVisible(false);
		}
		busyPanel.setVisible(busy);
	}

	void setBadPath(String path, String error) {
		// Rewrites the field with the given path before showing the error, so the message sits
		// next to the text it refers to.
		pathTextField.setText(path);
		errorLabel.setVisible(true);
		errorLabel.setText(error);
	}

	/*
	 * UI
	 */
	public JComponent getUI() {
		return rootPanel;
	}

	/**
	 * Authentication counts as chosen when the credentials panel reports itself enabled.
	 */
	boolean isAuthenticated() {
		return networkCredentialsPanelView.isEnabled();
	}

	String getUsername() {
		return networkCredentialsPanelView.getUsername();
	}

	String getPassword() {
		return networkCredentialsPanelView.getPassword();
	}

	String getPath() {
		// Trimmed, so spaces typed before or after the path are not passed on; if the field still
		// holds the hint, the hint text is returned.
		return pathTextField.getText().trim();
	}

	public void reset() {
		// Restores the starting state of gray hint, hidden error and cleared credentials; setting
		// the hint also disables commit through the document listener.
		pathTextField.setText(NetworkPath);
		pathTextField.setForeground(Color.GRAY);
		errorLabel.setVisible(false);
		networkCredentialsPanelView.reset();
	}
}
