/*
 * A Swing form for entering a server name, SQL username, password and dump directory, and for
 * showing the result of saving or testing that server. Every edit is pushed straight into
 * ServerConfigController, and the controller's property-change events write values, heading text,
 * busy state and error text back into the widgets. build runs once from the constructor. Save and
 * cancel both hand this panel to the controller, and save turns validation failures into a
 * message. While a testingServer event is true, all inputs and buttons are locked and an animated
 * busy label is shown.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Form for adding or editing a server configuration
 * 
 */
class ServerConfigurationPanel extends AbstractConfigurationPanel implements PropertyChangeListener {

    private final UiImages uiImages;

    private final ServerConfigController controller;

    private final StringResource strRes;

    /**
     * Used only as the argument to the heading's MessageFormat pattern.
     */
    private final CapitaModule capitaModule;

    private JTextField serverNameTxt;

    private JTextField outputPathTxt;

    private JTextField userNameTxt;

    private JPasswordField passwordTxt;

    /**
     * One label serves the connection, missing-directory and name-conflict errors. Each event
     * replaces its text, so only the latest error is shown.
     */
    private JLabel errorLabel;

    private JLabel busyLabel;

    private JLabel headingLabel;

    private JButton saveButton;

    private JButton cancelButton;

    private JButton browseButton;

    ServerConfigurationPanel(StringResource strRes, UiImages uiImages, ServerConfigController controller,
            CapitaModule capitaModule, FileChooserFactory fileChooserFactory) {
        super(fileChooserFactory);
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.controller = controller;
        this.capitaModule = capitaModule;
        build();
    }

    @Override
    void build() {

        // The panel registers as a listener before its widgets exist. From then on, controller
        // events are the only thing that sets the heading and refills the fields.
        controller.addPropertyChangeListener(this);

        setLayout(new MigLayout("ins 0, fillx"));

        setBackground(Color.WHITE);

        // Created empty. Its text is set only when an isEditing event arrives.
        headingLabel = new JLabel();
        headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, 16));
        add(headingLabel, "gaptop 10, gapleft 5, span, wrap");
        add(new JSeparator(), "gapleft 5, gapright 5, span, grow, wrap");

        final JPanel configPanel = new JPanel(new MigLayout("ins 0"));
        configPanel.setBackground(Color.WHITE);

        final JLabel serverNameLabel = new JLabel(strRes.getString("capita.lbl.servername"));
        final JLabel usernNameLabel = new JLabel(strRes.getString("capita.lbl.sql.username"));
        final JLabel passwordLabel = new JLabel(strRes.getString("capita.lbl.sql.password"));
        final JLabel outputPathLabel = new JLabel(strRes.getString("capita.lbl.sql.dump.path"));

        serverNameTxt = new JTextField(50);
        userNameTxt = new JTextField(50);
        passwordTxt = new JPasswordField(50);
        outputPathTxt = new JTextField(50);

        final ImageIcon imageIcon = uiImages.loading();
        busyLabel = new JLabel(imageIcon);
        busyLabel.setText(strRes.getString("capita.server.testing.message"));
        // An animated ImageIcon repaints only through its image observer, so without this the
        // loading animation would not advance inside the label.
        imageIcon.setImageObserver(busyLabel);
        busyLabel.setVisible(false);
        errorLabel = new JLabel();
        errorLabel.setVisible(false);
        errorLabel.setForeground(CapitaUI.COLOR_ERROR);

        // Each change to a field is forwarded at once, so the controller holds the current input
        // before save is pressed. The password's char array is turned into a String here.
        addChangeListener(serverNameTxt, c -> controller.setServerName(serverNameTxt.getText(), false));
        addChangeListener(userNameTxt, c -> controller.setUsername(userNameTxt.getText(), false));
        addChangeListener(passwordTxt, c -> controller.setPassword(String.valueOf(passwordTxt.getPassword()), false));
        addChangeListener(outputPathTxt, c -> controller.setDumpPath(outputPathTxt.getText(), false));
        browseButton = new JButton(strRes.getString("capita.btn.browse"));
        browseButton.setMinimumSize(preferredButtonSize);
        browseButton.addActionListener(e -> chooseDirectory(outputPathTxt));

        saveButton = new JButton(strRes.getString("capita.btn.save"));
        saveButton.setMinimumSize(preferredButtonSize);
        saveButton.addActionListener(c -> saveServer());

        cancelButton = new JButton(strRes.getString("capita.btn.cancel"));
        cancelButton.setMinimumSize(preferredButtonSize);
        // Cancel passes this panel to the controller and does no clean-up of its own.
        cancelButton.addActionListener(c -> controller.cancelServerConfiguration(this));

        configPanel.add(serverNameLabel, "gapleft 75, gaptop 5, al right");
        configPanel.add(serverNameTxt, "pushx, grow, h 25, wrap");

        configPanel.add(usernNameLabel, "gapleft 75, gaptop 5, al right");
        configPanel.add(userNameTxt, "grow, h 25, wrap");

        configPanel.add(passwordLabel, "gapleft 75, gaptop 5, al right");
        configPanel.add(passwordTxt, "grow, h 25, wrap");

        configPanel.add(outputPathLabel, "gapleft 75, gaptop 5, al right");
        configPanel.add(outputPathTxt, "grow");
        configPanel.add(browseButton, "wrap");

        // Hidemode 3 removes a hidden label from the layout, so the busy and error rows leave no
        // gap while they are invisible.
        configPanel.add(busyLabel, "hidemode 3, span, gaptop 7, al right, wrap");
        configPanel.add(errorLabel, "hidemode 3, span, gaptop 7, al right, wrap");
        configPanel.add(new JSeparator(), "span, gapleft 75, gaptop 20, grow, wrap");
        // The explicit cell pins cancel to column 1, row 6 of the grid, and save is added after it
        // on the same row.
        configPanel.add(cancelButton, "gaptop 10, gapright 20, cell 1 6, al right");
        configPanel.add(saveButton, "wrap");

        // Caps the form at 800 pixels wide, while the height limit of 10,000 is effectively
        // unbounded.
        configPanel.setMaximumSize(new Dimension(800, 10 * 1000));

        add(configPanel, "gaptop 25, gapright 50, grow");
    }

    /**
     * Edit or add server configuration
     */
    private void saveServer() {
        try {
            controller.saveServerConfiguration(this);
        } catch (ValidationException e) {
            showMessage(e.getMessage());
        }
    }

    /**
     * When busy is true, every input and all three buttons are disabled, cancel included, so
     * nothing can be edited while a test runs. Passing false re-enables all of them.
     */
    private void setBusy(boolean busy) {
        busyLabel.setVisible(busy);
        serverNameTxt.setEnabled(!busy);
        userNameTxt.setEnabled(!busy);
        passwordTxt.setEnabled(!busy);
        outputPathTxt.setEnabled(!busy);
        browseButton.setEnabled(!busy);
        saveButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        final String propertyName = evt.getPropertyName();
        // The property names must match the controller's event names exactly; an unknown name is
        // ignored.
        if ("serverName".equals(propertyName)) {
            serverNameTxt.setText((String) evt.getNewValue());
        } else if ("dumpPath".equals(propertyName)) {
            outputPathTxt.setText((String) evt.getNewValue());
        } else if ("username".equals(propertyName)) {
            userNameTxt.setText((String) evt.getNewValue());
        } else if ("password".equals(propertyName)) {
            passwordTxt.setText((String) evt.getNewValue());
        } else if ("testingServer".equals(propertyName)) {
            // The cast unboxes the new value, so this event must carry a non-null Boolean.
            boolean testing = (boolean) evt.getNewValue();
            if (testing) {
                // Old errors are cleared only when a test starts, so an error raised during the
                // test stays visible after it ends.
                errorLabel.setVisible(false);
            }
            busyLabel.setVisible(testing);
            setBusy(testing);
        } else if ("encryptionError".equals(propertyName)) {
            showMessage(strRes.getString("capita.credentials.not.decrypted"));
        } else if ("serverConnectionError".equals(propertyName)) {
            // The event's Boolean decides visibility. The text is set either way.
            errorLabel.setVisible((boolean) evt.getNewValue());
            errorLabel.setText(strRes.getString("capita.server.saving.error"));
        } else if ("serverPathSaveError".equals(propertyName)) {
            // These errors hide the busy label but leave the enabled state alone; re-enabling the
            // inputs is left to testingServer events.
            busyLabel.setVisible(false);
            errorLabel.setVisible(true);
            errorLabel.setText(strRes.getString("capita.save.failed.directory.not.exists"));
        } else if ("serverNameConflict".equals(propertyName)) {
            busyLabel.setVisible(false);
            errorLabel.setVisible(true);
            errorLabel.setText(strRes.getString("caita.server.name.conflict"));
        } else if ("isEditing".equals(propertyName)) {
            boolean isEditing = (boolean) evt.getNewValue();
            // MessageFormat fills the pattern's placeholder with capitaModule's string form,
            // choosing the edit pattern when the value is true and the add pattern otherwise.
            String key = isEditing ? "capita.lbl.edit.0.server" : "capita.lbl.add.0.server";
            headingLabel.setText(MessageFormat.format(strRes.getString(key), capitaModule));
        }
    }

}
