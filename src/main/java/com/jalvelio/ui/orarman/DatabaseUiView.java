/*
 * Builds a three-column MigLayout form of label, field and an optional browse button, and keeps
 * the commit button's enabled state in step with the controller. The constructor attaches document
 * listeners to five text fields, so each edit asks controller.isCommitEnabled again. It calls
 * controller.setView before the first updateCommitEnabled, so the controller already holds this
 * view when it is first asked. Typing in the password field sets passwordEdited, which getPassword
 * uses to tell a typed password from an untouched one. The source and sourcePath fields are
 * holders that the controller sets and reads; this class never reads them itself.
 */
package com.jalvelio.ui.orarman;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.orarman.OracleRmanConnectionType;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiEntryWithDetail;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.OptionalInt;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * The form of one Oracle RMAN database: credentials, connection, Oracle home, output folder and
 * port. The controller reads it on commit; the look gives the title and commit button text.
 */
class DatabaseUiView {

    /**
     * Supplies the two texts that differ between uses of the form; AddLook is the variant for
     * adding a database.
     */
    interface Look {
        UiText getTitle();

        UiText getCommitText();
    }

    /**
     * Both texts are resource keys, resolved through strRes when the constructor builds the title
     * label and the commit button.
     */
    static class AddLook implements Look {
        @Override
        public UiText getTitle() {
            return UiText.resource("ui.orarman.add.database");
        }

        @Override
        public UiText getCommitText() {
            return UiText.resource("ui.orarman.add");
        }
    }

    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final DatabaseUiController controller;
    /**
     * Columns are label, a stretching field column, and a third column for browse buttons; addRow
     * fills exactly three cells per row so "wrap 3" starts each label on a new row.
     */
    private final JPanel panel = new JPanel(new MigLayout("wrap 3", "[][grow,fill][]"));
    private final JTextField usernameField;
    private final JPasswordField passwordField;
    /**
     * Filled from every OracleRmanConnectionType constant in declaration order, so index 0, which
     * reset selects, is the first declared constant.
     */
    private final JComboBox<OracleRmanConnectionType> connectionTypeBox = new JComboBox<>(OracleRmanConnectionType.values());
    private final JTextField connectionNameField = new JTextField(20);
    private final JTextField oracleHomeField = new JTextField(20);
    private final JTextField outputPathField = new JTextField(20);
    private final JTextField portField = new JTextField(6);
    private final JLabel badInputLabel = new JLabel();
    private final JButton commitButton;
    private final JButton cancelButton;
    /**
     * Set by any change to the password document and cleared only by reset; no setter in this
     * class writes the password field, so a loaded entry reports no password until the user types
     * one.
     */
    private boolean passwordEdited;
    private TreePath sourcePath;
    private TreeTableUiEntryWithDetail source;

    DatabaseUiView(StringResource strRes, UiStyles uiStyles, UiImages uiImages, CredentialsUiFactory credentialsFactory,
                   FileChooserFactory fileChooserFactory, Look look, DatabaseUiController controller) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.controller = controller;
        this.usernameField = credentialsFactory.createUsernameField();
        this.passwordField = credentialsFactory.createPasswordField();
        JLabel title = new JLabel(look.getTitle().toText(strRes));
        // The title spans all three columns and ends its row with a paragraph gap before the first
        // field row.
        panel.add(title, "span 3, wrap para");
        addRow("ui.orarman.username", usernameField, null);
        addRow("ui.orarman.password", passwordField, null);
        addRow("ui.orarman.connection.type", connectionTypeBox, null);
        addRow("ui.orarman.connection.name", connectionNameField, null);
        // Only the two folder rows get a browse button in the third cell; every other row's field
        // spans two cells instead.
        addRow("ui.orarman.oracle.home", oracleHomeField, browseButton(fileChooserFactory, oracleHomeField));
        addRow("ui.orarman.output.path", outputPathField, browseButton(fileChooserFactory, outputPathField));
        addRow("ui.orarman.port", portField, null);
        badInputLabel.setForeground(uiStyles.getOptionsValueForeground());
        panel.add(badInputLabel, "span 3");
        commitButton = new JButton(look.getCommitText().toText(strRes));
        commitButton.addActionListener(e -> controller.commit());
        cancelButton = new JButton(strRes.getString("ui.orarman.cancel"));
        cancelButton.addActionListener(e -> controller.cancel());
        // Both buttons share one spanned cell aligned right, and the size group "buttons" gives
        // them equal size.
        panel.add(commitButton, "span 3, split 2, right, sg buttons");
        panel.add(cancelButton, "sg buttons");
        // The password document gets two listeners: this flag setter here, and the commit updater
        // from the loop below.
        passwordField.getDocument().addDocumentListener(listener(() -> passwordEdited = true));
        // Port is left out, so editing the port never changes whether commit is enabled.
        for (JTextComponent field : new JTextComponent[] {usernameField, passwordField, connectionNameField, oracleHomeField, outputPathField}) {
            field.getDocument().addDocumentListener(listener(this::updateCommitEnabled));
        }
        // Runs before updateCommitEnabled below, so the controller holds this view when
        // isCommitEnabled is first called.
        controller.setView(this);
        updateCommitEnabled();
    }

    /**
     * With no extra, the field spans the two remaining cells; with one, the field takes the middle
     * cell and extra the third. For example, the port row is a label plus the field with "span 2",
     * and the Oracle home row is a label, the field and its browse button.
     */
    private void addRow(String labelKey, JComponent field, JComponent extra) {
        panel.add(new JLabel(strRes.getString(labelKey)));
        panel.add(field, extra == null ? "span 2" : "");
        if (extra != null) {
            panel.add(extra);
        }
    }

    /**
     * The chooser starts from the target field's current text through selectDir. On approve, the
     * chosen path replaces the text, which fires the field's document listener and so rechecks
     * commit.
     */
    private JButton browseButton(FileChooserFactory fileChooserFactory, JTextField target) {
        JButton button = new JButton(strRes.getString("ui.orarman.browse"));
        button.addActionListener(e -> {
            JFileChooser chooser = fileChooserFactory.createFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooserFactory.selectDir(chooser, target.getText());
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                target.setText(chooser.getSelectedFile().getPath());
            }
        });
        return button;
    }

    /**
     * Runs onChange for inserts, removals and attribute changes alike, so each caller handles
     * every kind of edit through one Runnable.
     */
    private static DocumentListener listener(Runnable onChange) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onChange.run();
            }
        };
    }

    /**
     * The controller is asked on each call instead of the result being cached, so the button
     * always reflects the controller's rule applied to the current field values.
     */
    private void updateCommitEnabled() {
        commitButton.setEnabled(controller.isCommitEnabled());
    }

    java.awt.Component getUI() {
        return panel;
    }

    void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * Empties every field; the password counts as not given until it is typed again.
     */
    void reset() {
        // Includes the port field, although it has no listener.
        for (JTextField field : new JTextField[] {usernameField, passwordField, connectionNameField, oracleHomeField, outputPathField, portField}) {
            field.setText("");
        }
        connectionTypeBox.setSelectedIndex(0);
        badInputLabel.setText("");
        // Must follow the loop: clearing a non-empty password field fires its listener, which sets
        // passwordEdited to true, so resetting it here keeps getPassword empty.
        passwordEdited = false;
        // Still needed after the listeners fire: when every field was already empty no document
        // event occurs, and the connection type box has no listener at all.
        updateCommitEnabled();
    }

    void setBusy(boolean busy) {
        // While busy both buttons are off; when busy ends, commit goes back to the controller's
        // verdict rather than simply being enabled.
        commitButton.setEnabled(!busy && controller.isCommitEnabled());
        cancelButton.setEnabled(!busy);
        if (busy) {
            // Only the start of a busy period clears the message, so a message set by setBadInput
            // while busy stays shown after it ends.
            badInputLabel.setText("");
        }
    }

    void setBadInput(UiText text) {
        badInputLabel.setText(text.toText(strRes));
    }

    TreePath getSourcePath() {
        return sourcePath;
    }

    void setSourcePath(TreePath sourcePath) {
        this.sourcePath = sourcePath;
    }

    TreeTableUiEntryWithDetail getSource() {
        return source;
    }

    void setSource(TreeTableUiEntryWithDetail source) {
        this.source = source;
    }

    String getUsername() {
        return usernameField.getText();
    }

    void setUsername(String username) {
        usernameField.setText(username);
    }

    /**
     * Empty while the password was not typed, so an edit keeps the stored one.
     */
    Optional<String> getPassword() {
        // A copy is made from the field's char array only when the user typed; an untouched field
        // gives empty even if it holds text.
        return passwordEdited ? Optional.of(new String(passwordField.getPassword())) : Optional.empty();
    }

    OracleRmanConnectionType getConnectionType() {
        // The box holds only OracleRmanConnectionType values, so the cast holds for any item
        // selected.
        return (OracleRmanConnectionType) connectionTypeBox.getSelectedItem();
    }

    void setConnectionType(OracleRmanConnectionType connectionType) {
        connectionTypeBox.setSelectedItem(connectionType);
    }

    String getConnectionName() {
        return connectionNameField.getText();
    }

    void setConnectionName(String connectionName) {
        connectionNameField.setText(connectionName);
    }

    String getOracleHome() {
        return oracleHomeField.getText();
    }

    void setOracleHome(String oracleHome) {
        oracleHomeField.setText(oracleHome);
    }

    String getOutputPath() {
        return outputPathField.getText();
    }

    void setOutputPath(String outputPath) {
        outputPathField.setText(outputPath);
    }

    /**
     * Empty (no port sent) when the field is blank or not a number.
     */
    OptionalInt getPort() {
        // The text is trimmed first, so " 1521 " parses as 1521, and blank input such as "   "
        // becomes empty.
        String text = Strings.nullToEmpty(portField.getText()).trim();
        try {
            // Any int parses, so "0" and "-5" come back as values. "abc", or "99999999999", which
            // overflows int, throws NumberFormatException and gives empty.
            return text.isEmpty() ? OptionalInt.empty() : OptionalInt.of(Integer.parseInt(text));
        } catch (NumberFormatException ex) {
            return OptionalInt.empty();
        }
    }
}
