/*
 * Shows a label, a 50-column path field and a Browse button in one horizontal row, so the user can
 * type a folder path or pick a directory in a file chooser. Every edit of the field's document is
 * re-broadcast as a Swing property change named FOLDER_NAME_PROPERY, carrying the previous and
 * current text. A Browse click builds a fresh chooser from the injected factory and starts it in a
 * directory derived from the current text. An approved selection is written back into the field,
 * which in turn fires the property change.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.google.common.base.Preconditions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel with help to browse files. Adds a label, text field and Browse button.
 */
class FolderBrowsePanel extends Box
implements ActionListener {

    private static final String FOLDER_NAME_PROPERY = "browsepanel.foldername";
    private final StringResource stringResource;

    private JButton browseButton;
    /**
     * Fallback start directory for the chooser, used only when the field text names no existing
     * file or directory; it is an empty relative path until setCurrentDirectory replaces it.
     */
    private File currentDirectory;
    private JTextField folderField;
    /**
     * Field text as of the last document notification, sent as the old value of the next property
     * change so listeners get a before/after pair.
     */
    private String oldVal;
    private final JLabel folderLabel;
    private final FileChooserFactory fileChooserFactory;

    FolderBrowsePanel(final StringResource stringResource, final String folderLabelText, final FileChooserFactory fileChooserFactory) {
        super(BoxLayout.X_AXIS);
        this.currentDirectory = new File("");
        this.oldVal = "";
        this.stringResource = stringResource;
        this.fileChooserFactory = fileChooserFactory;
        // Only the label text is checked; null throws NullPointerException before any child is
        // added.
        Preconditions.checkNotNull(folderLabelText);
        this.folderLabel = new JLabel(folderLabelText);
        this.add(folderLabel);
        this.add(Box.createHorizontalStrut(5));

        // Folder field
        this.folderField = new JTextField();
        this.folderField.setColumns(50);
        this.folderField.getDocument().addDocumentListener(new DocumentListener(){

            public void changedUpdate(final DocumentEvent e) {
                changed();
            }

            public void insertUpdate(final DocumentEvent e) {
                changed();
            }

            public void removeUpdate(final DocumentEvent e) {
                changed();
            }

            private void changed() {
                // Component.firePropertyChange drops the event when both values are non-null and
                // equal, so a notification that leaves the text unchanged reaches no listener.
                FolderBrowsePanel.this.firePropertyChange(FolderBrowsePanel.FOLDER_NAME_PROPERY, FolderBrowsePanel.this.oldVal, FolderBrowsePanel.this.folderField.getText());
                FolderBrowsePanel.this.oldVal = FolderBrowsePanel.this.folderField.getText();
            }});
        // Enter in the field also reaches actionPerformed, but its source is not the button, so
        // pressing Enter opens no dialog.
        this.folderField.addActionListener(this);
        this.add(this.folderField);
        this.add(Box.createHorizontalStrut(5));

        // Browse button
        this.browseButton = new JButton(stringResource.getString("ui.folder.browse.browse"));
        this.browseButton.setActionCommand("Browse");
        this.browseButton.setMnemonic(KeyEvent.VK_B);
        this.browseButton.addActionListener(this);
        this.add(this.browseButton);
    }

    /**
     * The field is updated only when the user approves the dialog and the chooser reports a
     * selected file.
     */
    public void actionPerformed(final ActionEvent e) {
        if(e.getSource() == this.browseButton) {
            final JFileChooser chooser = this.setupChooser();
            final int result = chooser.showOpenDialog(this);
            final File selectedDir = chooser.getSelectedFile();
            // Cancel, closing the dialog, or approving with nothing selected leaves the field
            // untouched.
            if(result == JFileChooser.APPROVE_OPTION && selectedDir != null) {
                this.updateFolderPath(selectedDir.getAbsolutePath());
            }
        }
    }

    String getFolderPath() {
        return this.folderField.getText();
    }

    void setCurrentDirectory(final File dir) {
        this.currentDirectory = dir;
    }

    void setFolderPath(final String folderPath) {
        this.folderField.setText(folderPath);
    }

    private JFileChooser setupChooser() {
        // Setup dialog
        final JFileChooser chooser = this.fileChooserFactory.createFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // An existing directory is used as is, an existing file yields its parent, and anything
        // else, including empty text, falls back to currentDirectory; for example, an existing
        // file "/data/snap/a.zip" starts the dialog in "/data/snap".
        final File currentDir = new File(this.folderField.getText());
        if(currentDir.exists()) {
            if(currentDir.isFile()) {
                // A bare relative file name has no parent, so null is passed, which JFileChooser
                // treats as the user's default directory.
                chooser.setCurrentDirectory(currentDir.getParentFile());
            } else {
                chooser.setCurrentDirectory(currentDir);
            }
        } else {
            chooser.setCurrentDirectory(this.currentDirectory);
        }
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(stringResource.getString("ui.folder.browse.approve"));
        chooser.setDialogTitle(stringResource.getString("ui.folder.browse.title"));
        return chooser;
    }

    private void updateFolderPath(final String path) {
        this.folderField.setText(path);
    }

    /**
     * Box does not pass its enabled state on to its children, so the label, button and field are
     * switched explicitly to grey out the whole row together.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        this.folderLabel.setEnabled(enabled);
        this.browseButton.setEnabled(enabled);
        this.folderField.setEnabled(enabled);
    }
}
