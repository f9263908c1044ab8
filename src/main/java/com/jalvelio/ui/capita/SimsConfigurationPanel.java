/*
 * A form for choosing whether the SIMS shared directory and the DMS directory are backed up, and
 * from which locations, kept in step with CapitaViewController in both directions. Each checkbox
 * enables its own location field and browse button and reports its selection to the controller,
 * while text edits are forwarded as they happen. Controller events refill the fields and
 * checkboxes. During a saveSimsConfiguration event, the panel locks its controls and remembers
 * which location controls it disabled in disabledComponents, so that only those are re-enabled
 * afterwards. Save and cancel delegate to the controller, and validation failures become a
 * message.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Layout for SIMS shared and DMS location configuration and interactions
 * 
 */
class SimsConfigurationPanel extends AbstractConfigurationPanel implements PropertyChangeListener {

    private final CapitaViewController controller;

    private final StringResource strRes;

    private JTextField dmsLocationTxtField;

    private JTextField simsLocationTxtField;

    private JCheckBox includeSharedDirChkBox;

    private JCheckBox includeDmsChkBox;

    private JButton saveBtn;

    private JButton cancelBtn;

    private JButton simsBrowseButton;

    private JButton dmsBrowseButton;

    /**
     * The text is fixed when the label is built. Events change only whether it is visible.
     */
    private JLabel errorLabel;

    /**
     * Holds only the location fields and browse buttons disabled because a save is running. Ending
     * the save re-enables exactly these, and not the ones disabled because their checkbox is
     * unchecked.
     */
    private List<JComponent> disabledComponents = new ArrayList<>();

    SimsConfigurationPanel(StringResource strRes, CapitaViewController controller,
            FileChooserFactory fileChooserFactory) {
        super(fileChooserFactory);
        this.strRes = strRes;
        this.controller = controller;
        build();
    }

    @Override
    void build() {

        // The panel registers before its widgets exist, so from then on controller events drive
        // the checkbox and field state.
        controller.addPropertyChangeListener(this);

        setLayout(new MigLayout("ins 0, fillx"));
        setBackground(Color.WHITE);
        JPanel sectionPanel = new JPanel(new MigLayout("ins 0"));
        sectionPanel.setBackground(Color.WHITE);

        final JLabel headingLabel = new JLabel(strRes.getString("capita.backup.configuration"));
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, 16f));

        final JLabel sharedDirLabel = new JLabel(strRes.getString("capita.sims.shared.dir"));
        final JLabel dmsLabel = new JLabel(strRes.getString("capita.sims.dms.dir"));
        Font font = sharedDirLabel.getFont();
        // The existing attributes are copied and then only size and weight are overridden, so the
        // label keeps its font family and other attributes while becoming 16-point bold.
        Map<TextAttribute, Object> attributes = new HashMap<>(sharedDirLabel.getFont().getAttributes());
        attributes.put(TextAttribute.SIZE, 16);
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        sharedDirLabel.setFont(font.deriveFont(attributes));

        font = dmsLabel.getFont();
        attributes = new HashMap<>(font.getAttributes());
        attributes.put(TextAttribute.SIZE, 16);
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        dmsLabel.setFont(font.deriveFont(attributes));
        errorLabel = new JLabel(strRes.getString("capita.save.failed"));
        errorLabel.setForeground(CapitaUI.COLOR_ERROR);
        errorLabel.setVisible(false);
        includeDmsChkBox = new JCheckBox(strRes.getString("capita.sims.backup.dms"));
        includeDmsChkBox.setBackground(Color.WHITE);
        includeSharedDirChkBox = new JCheckBox(strRes.getString("capita.sims.backup.sims"));
        includeSharedDirChkBox.setBackground(Color.WHITE);
        final JLabel simsLocationLbl = new JLabel(strRes.getString("capita.loacation.label"));
        simsLocationTxtField = new JTextField(50);
        simsBrowseButton = new JButton(strRes.getString("capita.btn.browse"));
        simsBrowseButton.setMinimumSize(preferredButtonSize);
        simsBrowseButton.addActionListener(e -> chooseDirectory(simsLocationTxtField));
        final JLabel dmsLocationLbl = new JLabel(strRes.getString("capita.loacation.label"));
        dmsLocationTxtField = new JTextField(50);
        dmsBrowseButton = new JButton(strRes.getString("capita.btn.browse"));
        dmsBrowseButton.setMinimumSize(preferredButtonSize);
        dmsBrowseButton.addActionListener(e -> chooseDirectory(dmsLocationTxtField));

        // A new JCheckBox is unselected, so each location field and browse button starts disabled
        // until its checkbox is ticked.
        simsLocationTxtField.setEnabled(includeSharedDirChkBox.isSelected());
        simsBrowseButton.setEnabled(includeSharedDirChkBox.isSelected());
        // The item listener fires for user clicks and also for setSelected calls made in
        // propertyChange. As a result, a controller event also updates the enabled state and sends
        // the selection back to the controller.
        includeSharedDirChkBox.addItemListener(e -> {
            final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            simsLocationTxtField.setEnabled(selected);
            simsBrowseButton.setEnabled(selected);
            controller.setSharedPathSelected(selected, false);
        });

        dmsLocationTxtField.setEnabled(includeDmsChkBox.isSelected());
        dmsBrowseButton.setEnabled(includeDmsChkBox.isSelected());
        includeDmsChkBox.addItemListener(e -> {
            final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            dmsLocationTxtField.setEnabled(selected);
            dmsBrowseButton.setEnabled(selected);
            controller.setDmsPathSelected(selected, false);
        });

        addChangeListener(simsLocationTxtField, c -> controller.setSimsSharedPath(simsLocationTxtField.getText(), false));
        addChangeListener(dmsLocationTxtField, c -> controller.setDmsPath(dmsLocationTxtField.getText(), false));
        // Besides the item listeners, the checkboxes are also registered through the base class's
        // addChangeListener, which likewise passes their selection to the controller.
        addChangeListener(includeSharedDirChkBox, c -> controller.setSharedPathSelected(includeSharedDirChkBox.isSelected(), false));
        addChangeListener(includeDmsChkBox, c -> controller.setDmsPathSelected(includeDmsChkBox.isSelected(), false));

        saveBtn = new JButton(strRes.getString("capita.btn.save"));
        saveBtn.setMinimumSize(preferredButtonSize);
        // The controller validates and saves. A ValidationException is shown as a message, while
        // progress and failure come back as saveSimsConfiguration events.
        saveBtn.addActionListener(c -> {
            try {
                controller.saveSimsConfiguration();
            } catch (ValidationException e) {
                showMessage(e.getMessage());
            }
        });
        cancelBtn = new JButton(strRes.getString("capita.btn.cancel"));
        cancelBtn.setMinimumSize(preferredButtonSize);
        // The error is hidden before the controller is asked to cancel, so a failed save's message
        // does not outlive the cancel.
        cancelBtn.addActionListener(c -> {
            errorLabel.setVisible(false);
            controller.cancelSimsConfiguration();
        });

        sectionPanel.add(sharedDirLabel, "span, gaptop 25, wrap");
        sectionPanel.add(includeSharedDirChkBox, "gapleft 15, gaptop 5, span, wrap");
        sectionPanel.add(simsLocationLbl, "gapleft 75, gaptop 5");
        sectionPanel.add(simsLocationTxtField, "pushx, grow");
        sectionPanel.add(simsBrowseButton, "al right, wrap");

        sectionPanel.add(dmsLabel, "gaptop 25, wrap");
        sectionPanel.add(includeDmsChkBox, "gapleft 15, gaptop 5, span, wrap");
        sectionPanel.add(dmsLocationLbl, "gapleft 75, gaptop 5");
        sectionPanel.add(dmsLocationTxtField, "pushx, grow");
        sectionPanel.add(dmsBrowseButton, "al right, wrap");

        // Hidemode 3 keeps the hidden error label from reserving a row.
        sectionPanel.add(errorLabel, "span, gaptop 10, al right, hidemode 3, wrap");

        sectionPanel.add(new JSeparator(), "gaptop 25, span, grow, wrap");
        // The explicit cell pins cancel to column 1, row 9, and save follows it on the same row.
        sectionPanel.add(cancelBtn, "gaptop 25, gapright 20, cell 1 9, al right");
        sectionPanel.add(saveBtn, "wrap");
        sectionPanel.setMaximumSize(new Dimension(800, 10 * 1000));

        add(headingLabel, "gaptop 10, gapleft 5, span, wrap");
        add(new JSeparator(), "gapleft 5, gapright 5, span, grow, wrap");
        add(sectionPanel, "gapleft 80, gapright 10, grow, span, wrap");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        final String propertyName = evt.getPropertyName();

        if ("simsDmsPath".equals(propertyName)) {
            dmsLocationTxtField.setText((String) evt.getNewValue());
        } else if ("simsSharedPath".equals(propertyName)) {
            simsLocationTxtField.setText((String) evt.getNewValue());
        } else if ("simsSharedPathSelected".equals(propertyName)) {
            includeSharedDirChkBox.setSelected((boolean) evt.getNewValue());
        } else if ("simsDmsPathSelected".equals(propertyName)) {
            includeDmsChkBox.setSelected((boolean) evt.getNewValue());
        } else if ("saveSimsConfiguration".equals(propertyName)) {
            // The unboxing cast means this event must carry a non-null Boolean.
            Boolean saving = (boolean) evt.getNewValue();
            // The error is cleared only when a save begins, so a failure reported during the save
            // stays visible after it ends.
            if (saving) {
                errorLabel.setVisible(false);
            }
            enableComponents(saving);
        } else if ("saveSimsConfigurationError".equals(propertyName)) {
            // The label only becomes visible here. It is hidden again by the next save start or by
            // cancel.
            errorLabel.setVisible(true);
        }
    }

    /**
     * True means a save is running, so the buttons and checkboxes are disabled. A location pair is
     * disabled only if its checkbox is selected, because an unselected pair is already off.
     * Example: shared directory ticked, DMS not. Starting the save disables the SIMS field and its
     * browse button and records those 2 components. Ending the save re-enables those 2 and empties
     * the list, while the DMS pair stays disabled.
     */
    private void enableComponents(boolean saving) {
        saveBtn.setEnabled(!saving);
        cancelBtn.setEnabled(!saving);
        includeDmsChkBox.setEnabled(!saving);
        includeSharedDirChkBox.setEnabled(!saving);
        if (!saving) {
            for (JComponent comp : disabledComponents) {
                comp.setEnabled(true);
            }
            disabledComponents.clear();
        } else {
            if (includeSharedDirChkBox.isSelected()) {
                disableComponents(simsLocationTxtField, simsBrowseButton);
            }
            if (includeDmsChkBox.isSelected()) {
                disableComponents(dmsLocationTxtField, dmsBrowseButton);
            }
        }
    }

    /**
     * Each component is disabled and recorded so that enableComponents(false) can restore it.
     */
    private void disableComponents(JComponent... components) {
        for (JComponent comp : components) {
            comp.setEnabled(false);
            disabledComponents.add(comp);
        }
    }

}
