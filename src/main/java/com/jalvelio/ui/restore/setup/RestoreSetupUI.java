/*
 * Builds the Swing panel where the user picks where restored files go and which restore options
 * apply, and forwards every user action to a RestoreSetupUICallback. Typing in the path field,
 * replacing its text, or changing the target radio buttons all call restoreTargetChanged, so the
 * callback can recompute state and push it back through setRestorePathEnabled and
 * setRestoreButtonEnabled. The advanced-options panel starts hidden. Clicking its link label only
 * notifies the callback; visibility and label text change only through setShowAdvancedOptions. The
 * empty-folder and verify checkboxes are created invisible and nothing here shows them, yet their
 * values can still be read and set.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

class RestoreSetupUI {

	private final JCheckBox restorePermissionsCb;
	private final JCheckBox restoreEmptyCb;
	private final JTextField restorePathTextField;
	private final JButton browseRestoreButton;
	private final JRadioButton originalTargetRadioButton;
	private final JLabel showAdvancedOptionsLinkLabel;
	private final JPanel advancedOptionsPanel;
	private final JCheckBox overwriteCheckBox;
	private final JCheckBox verifyCheckBox;
	private final JButton restoreButton;
	private final JPanel content;
	private final StringResource strRes;

	/**
	 * The string resource is stored first because setShowAdvancedOptions reads it later to swap
	 * the link label text.
	 */
	RestoreSetupUI(RestoreSetupUICallback callback, StringResource strRes) {
		this.strRes = strRes;
		restorePermissionsCb = new JCheckBox(strRes.getString("ui.restore.file.and.folder.permissions"));
		restoreEmptyCb = new JCheckBox(strRes.getString("ui.restore.empty.folders"));

		JPanel saveFilesPanel = new JPanel();
		// The spaces pad the localized title so it does not touch the border line.
		saveFilesPanel.setBorder(new TitledBorder(" " + strRes.getString("ui.restore.save.files.in") + " "));
		// A single fill column with fillx makes each row stretch to the panel width.
		saveFilesPanel.setLayout(new MigLayout("fillx", "[fill]"));
		JRadioButton restoreFolderRb = new JRadioButton(strRes.getString("ui.restore.folder"));
		// With split 3, the folder radio, path field and browse button share the first cell; growx
		// 0 keeps the radio at its natural width while the field takes the slack.
		saveFilesPanel.add(restoreFolderRb, "split 3, growx 0");
		restorePathTextField = new JTextField(30);
		// All three document events report a target change, so typing, deleting and programmatic
		// setRestorePath calls each reach the callback.
		restorePathTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				callback.restoreTargetChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				callback.restoreTargetChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				callback.restoreTargetChanged();
			}
		});
		saveFilesPanel.add(restorePathTextField, "");
		browseRestoreButton = new JButton();
		browseRestoreButton.setActionCommand("Browse");
		// The button's label comes from the action's name, and a click reaches the callback
		// through the action.
		browseRestoreButton.setAction(new AbstractAction(strRes.getString("ui.restore.browse")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				callback.browseClicked();
			}
		});
		// Alt+B is fixed here, while the restore and cancel mnemonics come from localized strings.
		browseRestoreButton.setMnemonic(KeyEvent.VK_B);
		saveFilesPanel.add(browseRestoreButton, "growx 0, wrap");
		originalTargetRadioButton = new JRadioButton(strRes.getString("ui.restore.original.location"));
		// The group keeps the two radios mutually exclusive; the folder option is selected by
		// default, so isOriginalTargetSelected starts false.
		ButtonGroup bg = new ButtonGroup();
		bg.add(restoreFolderRb);
		bg.add(originalTargetRadioButton);
		restoreFolderRb.setSelected(true);
		bg.setSelected(restoreFolderRb.getModel(), true);
		saveFilesPanel.add(originalTargetRadioButton, "");
		// A ChangeListener fires on any button-model change (armed, pressed, rollover, selected),
		// so restoreTargetChanged can run several times per click; deselection caused by the
		// folder radio also lands here.
		originalTargetRadioButton.addChangeListener(e -> callback.restoreTargetChanged());
		advancedOptionsPanel = new JPanel();
		advancedOptionsPanel.setBorder(new TitledBorder(" " + strRes.getString("ui.restore.advanced.options") + " "));
		// hidemode 3 lets invisible components take no space, so the hidden checkboxes leave no
		// gaps.
		advancedOptionsPanel.setLayout(new MigLayout("hidemode 3, fillx", "[fill]"));

		restorePermissionsCb.setActionCommand("permissionscb");
		advancedOptionsPanel.add(restorePermissionsCb, "wrap");
		restoreEmptyCb.setActionCommand("emptycb");
		restoreEmptyCb.setVisible(false);
		advancedOptionsPanel.add(restoreEmptyCb, "wrap");
		overwriteCheckBox = new JCheckBox(strRes.getString("ui.restore.overwrite.files"));
		advancedOptionsPanel.add(overwriteCheckBox, "wrap");
		// Starts collapsed, so isShowAdvancedOptions returns false until
		// setShowAdvancedOptions(true) runs.
		advancedOptionsPanel.setVisible(false);

		verifyCheckBox = new JCheckBox(strRes.getString("ui.restore.verify.files"));
		verifyCheckBox.setVisible(false);
		advancedOptionsPanel.add(verifyCheckBox, "wrap");
		showAdvancedOptionsLinkLabel = new JLabel(strRes.getString("ui.restore.show.options"));
		showAdvancedOptionsLinkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The label acts as a link; the click changes nothing itself and leaves the toggle to the
		// callback.
		showAdvancedOptionsLinkLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				callback.toggleAdvancedOptions();
			}
		});
		JPanel dataOptionsPanel = new JPanel();
		dataOptionsPanel.setLayout(new MigLayout("hidemode 3, fillx", "[fill]"));
		dataOptionsPanel.add(saveFilesPanel, "wrap");
		dataOptionsPanel.add(advancedOptionsPanel, "grow, wrap");
		// The empty box shares the split cell with the link label, which keeps its natural width.
		dataOptionsPanel.add(Box.createHorizontalBox(), "split");
		dataOptionsPanel.add(showAdvancedOptionsLinkLabel, "growx 0");
		restoreButton = new JButton(strRes.getString("ui.restore"));
		// The AbstractAction only serves as a listener here; its name and enabled state are not
		// attached to the button.
		restoreButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				callback.restoreClicked();
			}
		});
		// The mnemonic resource must be non-empty, or charAt(0) throws
		// StringIndexOutOfBoundsException while the panel is built.
		restoreButton.setMnemonic(strRes.getString("ui.restore.mnemonic").charAt(0));
		JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
		cancelButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				callback.cancelClicked();
			}
		});
		cancelButton.setMnemonic(strRes.getString("ui.cancel.mnemonic").charAt(0));
		JPanel btnPanel = new JPanel();
		btnPanel.add(restoreButton);
		btnPanel.add(cancelButton);
		content = new JPanel(new MigLayout("fill", "[fill]"));
		content.add(dataOptionsPanel, "grow");
		// "south" docks the button row along the bottom edge, below the growing options panel.
		content.add(btnPanel, "south");
	}

	public JPanel getContent() {
		return content;
	}

	boolean isOverwriteChecked() {
		return overwriteCheckBox.isSelected();
	}

	void setOverwriteChecked(boolean checked) {
		overwriteCheckBox.setSelected(checked);
	}

	/**
	 * "Extra" maps to the permissions checkbox.
	 */
	boolean isRestoreExtraChecked() {
		return restorePermissionsCb.isSelected();
	}

	void setRestoreExtraChecked(boolean checked) {
		restorePermissionsCb.setSelected(checked);
	}

	boolean isRestoreEmptyChecked() {
		return restoreEmptyCb.isSelected();
	}

	void setRestoreEmptyChecked(boolean checked) {
		restoreEmptyCb.setSelected(checked);
	}

	boolean isVerifyChecked() {
		return verifyCheckBox.isSelected();
	}

	void setVerifyChecked(boolean checked) {
		verifyCheckBox.setSelected(checked);
	}

	String getRestorePath() {
		return restorePathTextField.getText();
	}

	void setRestorePath(String text) {
		restorePathTextField.setText(text);
	}

	/**
	 * The field and the browse button are enabled or disabled together, for example when the
	 * original location is chosen.
	 */
	void setRestorePathEnabled(boolean enabled) {
		restorePathTextField.setEnabled(enabled);
		browseRestoreButton.setEnabled(enabled);
	}

	boolean isOriginalTargetSelected() {
		return originalTargetRadioButton.isSelected();
	}

	void setOriginalTargetSelected(boolean selected) {
		originalTargetRadioButton.setSelected(selected);
	}

	boolean isShowAdvancedOptions() {
		return advancedOptionsPanel.isVisible();
	}

	/**
	 * Keeps panel visibility and link text in step: true shows the panel and the "hide" text,
	 * false the reverse.
	 */
	void setShowAdvancedOptions(boolean show) {
		advancedOptionsPanel.setVisible(show);
		if (show) {
			showAdvancedOptionsLinkLabel.setText(strRes.getString("ui.restore.hide.options"));
		} else {
			showAdvancedOptionsLinkLabel.setText(strRes.getString("ui.restore.show.options"));
		}
	}

	void setRestoreButtonEnabled(boolean enabled) {
		restoreButton.setEnabled(enabled);
	}

	/**
	 * Nothing to release; the method does nothing.
	 */
	public void close() {
	}

}
