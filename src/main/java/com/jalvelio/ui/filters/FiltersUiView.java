/*
 * Builds a Swing editor for a list of filters, each with a name and a spec, and sends every user
 * action to FiltersUiController, which calls back into the package-private methods (edit, created,
 * updated, delete, setNameError, setProblem and others) to change the widgets. A card layout on
 * the root panel switches between a status panel, which shows loading or a problem, and the
 * editing form. setModel moves to the form, while setProblem and show move back to the status
 * card. show puts the root panel in a new dialog and registers a hook that hides and disposes it,
 * and exit runs and then drops every hook. The constructor's last step passes the finished view to
 * the controller.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.images.UiImages;
import com.google.common.collect.Lists;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FiltersUiView {

	/**
	 * Card names for the root panel: the editing form versus the status panel.
	 */
	private static final String CARD_LOADED = "LOADED";

	private static final String CARD_STATUS = "STATUS";

	private final StringResource strRes;

	private final FiltersUiController controller;

	private final CardLayout rootPanelCardLayout;

	private final JPanel rootPanel;

	private final JList<FilterUiModel> filterList;

	private final JButton deleteButton;

	private final JButton saveButton;

	private final JTextField nameTextField;

	private final JLabel nameErrorLabel;

	private final JTextArea specTextArea;

	private final JLabel specErrorLabel;

	private final UiInfoPanel statusPanel;

	private final UiBusyProperty busy;

	/**
	 * Actions run by exit; show adds one per dialog it opens, and exit clears the list so each
	 * runs at most once.
	 */
	private final List<Runnable> exitHooks;

	@Autowired
	public FiltersUiView(StringResource strRes, UiImages uiImages, UiPreconditions uiPreconditions,
			FiltersUiController controller) {

		this.exitHooks = Lists.newArrayList();
		this.strRes = strRes;
		this.controller = controller;

		// Main UI components

		final JLabel infoLabel;
		final JLabel selectFilterLabel;
		final JScrollPane filterListScrollPane;
		final JLabel nameLabel;
		final JLabel specLabel;
		final JScrollPane specTextAreaScrollPane;
		final JButton addNewButton;
		final JButton cancelButton;
		final JButton okButton;
		final JPanel contentPanel;

		// Create main UI components

		infoLabel = new JLabel(strRes.getString("ui.filters.edit.info"));
		selectFilterLabel = new JLabel(strRes.getString("ui.filters.edit.select"));

		filterList = new JList<FilterUiModel>(new DefaultListModel<>());
		filterListScrollPane = new JScrollPane(filterList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
		{
			// Fixes the preferred width at 200 pixels but keeps the natural height, so long
			// entries do not widen the dialog; the horizontal scrollbar is never shown.
			public Dimension getPreferredSize()
			{
				return new Dimension(200, super.getPreferredSize().height);
			}
		};

		nameLabel = new JLabel(strRes.getString("ui.filters.edit.name"));

		// Hidden until setNameError fills it; with hidemode 0 in the layout, the label keeps its
		// space while invisible, so showing an error does not shift the form.
		nameErrorLabel = new JLabel();
		nameErrorLabel.setForeground(Color.orange);
		nameErrorLabel.setVisible(false);

		nameTextField = new JTextField();

		specLabel = new JLabel(strRes.getString("ui.filters.edit.spec"));

		specErrorLabel = new JLabel();
		specErrorLabel.setForeground(Color.orange);
		specErrorLabel.setVisible(false);

		specTextArea = new JTextArea();

		specTextAreaScrollPane = new JScrollPane(specTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
		{
			public Dimension getPreferredSize()
			{
				return new Dimension(200, super.getPreferredSize().height);
			}
		};

		addNewButton = new JButton(strRes.getString("ui.filters.edit.add.new"));

		deleteButton = new JButton(strRes.getString("ui.filters.edit.delete"));

		saveButton = new JButton(strRes.getString("ui.filters.edit.save"));

		cancelButton = new JButton(strRes.getString("ui.filters.edit.cancel"));

		okButton = new JButton(strRes.getString("ui.filters.edit.ok"));

		// Create panel for main UI components

		contentPanel = new JPanel(
				new MigLayout("ins 10", "[][grow]20[][grow]", "[]20[][][grow][][]10[]10[]"));
		contentPanel.setBackground(Color.white);

		// Add components to the main UI panel

		contentPanel.add(infoLabel, "sx 6, wrap");
		contentPanel.add(selectFilterLabel, "sy 4, top");
		// The list spans the four rows from the name field down to the spec error label.
		contentPanel.add(filterListScrollPane, "sy 4, grow");
		contentPanel.add(nameLabel, "right");
		contentPanel.add(nameTextField, "grow, wrap");
		contentPanel.add(nameErrorLabel, "skip 2, hidemode 0, wrap");
		contentPanel.add(specLabel, "top, right");
		contentPanel.add(specTextAreaScrollPane, "grow, wrap");
		contentPanel.add(specErrorLabel, "skip 2, hidemode 0, wrap");
		// The buttons share size group sg, so they are all drawn at the same width.
		contentPanel.add(addNewButton, "skip, split 2, sg, right");
		contentPanel.add(deleteButton, "sg");
		contentPanel.add(saveButton, "skip, sg, right, wrap");
		contentPanel.add(new JSeparator(), "growx, sx 4, wrap");
		contentPanel.add(cancelButton, "span 4, sg, right, split");
		contentPanel.add(okButton, "sg");

		// Create a status panel

		statusPanel = new UiInfoPanel(strRes, uiImages);
		// Stays on loading until setModel supplies the filters or setProblem replaces the message.
		statusPanel.showLoading();

		// Create a root panel that switches between a status panel and the main UI components

		rootPanelCardLayout = new CardLayout();

		rootPanel = new JPanel(rootPanelCardLayout);
		rootPanel.setBackground(Color.white);
		rootPanel.add(statusPanel.getUI(), CARD_STATUS);
		rootPanel.add(contentPanel, CARD_LOADED);
		rootPanelCardLayout.show(rootPanel, CARD_STATUS);

		// Register a busy UI observer

		busy = new UiBusyProperty(uiPreconditions, rootPanel);

		// Register UI event listeners

		filterList.addListSelectionListener(this::listSelectionChanged);
		addNewButton.addActionListener(this::onAddNew);
		deleteButton.addActionListener(this::onDelete);
		saveButton.addActionListener(this::onSave);
		cancelButton.addActionListener(this::onCancel);
		okButton.addActionListener(this::onOk);

		// Register text change listeners

		nameTextField.getDocument().addDocumentListener(new DocumentChangedListener());
		specTextArea.getDocument().addDocumentListener(new DocumentChangedListener());

		// Register an ESC key

		rootPanel.registerKeyboardAction(this::onCancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Provide the view to the controller

		controller.setView(this);
	}

	private void onTextChanged() {

		updateSaveButtonState();
		clearErrors();
	}

	/**
	 * Save is enabled only when both texts are non-empty; text made only of spaces still counts as
	 * non-empty.
	 */
	private void updateSaveButtonState() {

		final boolean enabled;

		enabled = !nameTextField.getText().isEmpty() && !specTextArea.getText().isEmpty();

		saveButton.setEnabled(enabled);
	}

	private void register(Runnable exitHook) {

		exitHooks.add(exitHook);
	}

	/**
	 * Runs the hooks in the order they were registered and then clears them, so a second exit
	 * without a new show does nothing.
	 */
	void exit() {

		exitHooks.forEach(Runnable::run);
		exitHooks.clear();
	}

	/**
	 * Fires for every selection change, including clearSelection in clear and setSelectedValue in
	 * edit. getSelectedValue is null when nothing is selected, and focus is never requested from
	 * here.
	 */
	private void listSelectionChanged(ListSelectionEvent e) {

		controller.select(filterList.getSelectedValue(), false);
	}

	/**
	 * A null filter with requestFocus true asks the controller for a blank entry.
	 */
	private void onAddNew(ActionEvent e) {

		controller.select(null, true);
	}

	/**
	 * Deletes only on YES; NO or closing the prompt (CLOSED_OPTION) leaves the list unchanged.
	 */
	private void onDelete(ActionEvent e) {

		final int answer;

		answer = JOptionPane.showConfirmDialog(rootPanel, strRes.getString("ui.filters.delete.confirmation"),
				strRes.getString("ui.confirmation.required"), JOptionPane.YES_NO_OPTION);

		if (answer == JOptionPane.YES_OPTION)
			controller.delete(filterList.getSelectedValue());
	}

	/**
	 * The selected filter is null when nothing is selected, for example after Add new, so the
	 * controller gets null plus the current texts.
	 */
	private void onSave(ActionEvent e) {

		controller.save(filterList.getSelectedValue(), nameTextField.getText(), specTextArea.getText());
	}

	private void onCancel(ActionEvent e) {

		controller.cancel();
	}

	/**
	 * Window closing takes the same path as Cancel, because show sets the dialog to do nothing on
	 * close.
	 */
	private void onCancel(WindowEvent e) {

		controller.cancel();
	}

	private void onOk(ActionEvent e) {

		controller.ok(filterList.getSelectedValue(), nameTextField.getText(), specTextArea.getText());
	}

	/**
	 * Clearing the selection triggers listSelectionChanged, so the controller also gets
	 * select(null, false). Emptying the texts fires the document listeners, which disable Save.
	 */
	public void clear(boolean requestFocus) {

		filterList.getSelectionModel().clearSelection();
		nameTextField.setText("");
		specTextArea.setText("");
		clearErrors();

		if (requestFocus)
			nameTextField.requestFocus();
	}

	void clearErrors() {

		nameErrorLabel.setText("");
		nameErrorLabel.setVisible(false);
		specErrorLabel.setText("");
		specErrorLabel.setVisible(false);
	}

	/**
	 * Each call builds a new modeless dialog around the same root panel, so setVisible returns at
	 * once. The status card with loading is shown first until the controller calls setModel.
	 */
	public void show(EditFiltersRequestEvent event) {

		final Window owner;
		final JDialog dialog;

		statusPanel.showLoading();
		rootPanelCardLayout.show(rootPanel, CARD_STATUS);

		owner = UiUtilities.getWindowAncestor(event.getSource());

		dialog = new JDialog(owner);
		dialog.setTitle(strRes.getString("ui.filters.edit.title"));
		dialog.setContentPane(rootPanel);
		dialog.pack();
		// The packed size becomes the minimum, so the user cannot shrink the dialog below the
		// layout's preferred size.
		dialog.setMinimumSize(dialog.getSize());
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setLocationRelativeTo(owner);

		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {

				FiltersUiView.this.onCancel(e);
			}
		});

		// The hook captures this dialog, so exit hides and disposes exactly the dialogs opened
		// since the last exit.
		register(() -> {
			dialog.setVisible(false);
			dialog.dispose();
		});

		dialog.setVisible(true);
	}

	public java.awt.Component getUI() {

		return rootPanel;
	}

	public void setBusy(boolean busy) {

		this.busy.set(busy);
	}

	/**
	 * Replaces the list model with a new DefaultListModel; delete, created and updated cast
	 * getModel to that class, so the model must stay a DefaultListModel. Then it switches to the
	 * form card.
	 */
	public void setModel(Iterable<FilterUiModel> filters) {

		final DefaultListModel<FilterUiModel> model;

		model = new DefaultListModel<>();

		for (FilterUiModel fm : filters)
			model.addElement(fm);

		filterList.setModel(model);
		rootPanelCardLayout.show(rootPanel, CARD_LOADED);
	}

	/**
	 * removeElement matches by equals and removes only the first equal entry; nothing changes if
	 * none matches.
	 */
	void delete(FilterUiModel filter) {

		final DefaultListModel<FilterUiModel> model;

		model = (DefaultListModel<FilterUiModel>) filterList.getModel();
		model.removeElement(filter);
		nameTextField.requestFocus();
	}

	void setDeleteEnabled(boolean enabled) {

		deleteButton.setEnabled(enabled);
	}

	/**
	 * setSelectedValue scrolls to the filter and fires the selection listener, so the controller
	 * gets select(filter, false) again. Setting the texts fires onTextChanged before clearErrors.
	 */
	void edit(FilterUiModel filter, boolean requestFocus) {

		filterList.setSelectedValue(filter, true);
		nameTextField.setText(filter.getName());
		specTextArea.setText(filter.getSpec());
		clearErrors();

		if (requestFocus)
			nameTextField.requestFocus();
	}

	void setNameError(UiText message) {

		nameErrorLabel.setText(message.toText(strRes));
		nameErrorLabel.setVisible(true);
	}

	void setSpecError(UiText message) {

		specErrorLabel.setText(message.toText(strRes));
		specErrorLabel.setVisible(true);
	}

	/**
	 * Clears the field errors, then replaces the form with the status panel. The form returns only
	 * through a later setModel.
	 */
	void setProblem(UiText text) {

		clearErrors();
		statusPanel.setProblem(text);
		rootPanelCardLayout.show(rootPanel, CARD_STATUS);
	}

	/**
	 * Appends the filter, clears the selection, and scrolls to the new last index found by
	 * indexOf. clear(true) then empties the fields and focuses the name.
	 */
	public void created(FilterUiModel filter) {

		final DefaultListModel<FilterUiModel> model;

		model = (DefaultListModel) filterList.getModel();
		model.addElement(filter);
		filterList.clearSelection();
		filterList.ensureIndexIsVisible(model.indexOf(filter));
		clear(true);
	}

	/**
	 * The entry is located by equals, so the new object must equal the one it replaces. An absent
	 * filter gives index -1, which setElementAt rejects with an exception.
	 */
	void updated(FilterUiModel filter) {

		final DefaultListModel<FilterUiModel> model;

		model = (DefaultListModel) filterList.getModel();
		model.setElementAt(filter, model.indexOf(filter));
	}

	/**
	 * All three document notifications, including attribute-only changedUpdate, take the same path
	 * through onTextChanged.
	 */
	private class DocumentChangedListener implements DocumentListener {

		@Override
		public void insertUpdate(DocumentEvent e) {

			onTextChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {

			onTextChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {

			onTextChanged();
		}
	}
}
