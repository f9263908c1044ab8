/*
 * Base for the Swing configuration panels, which also listen for property changes. It turns text
 * and toggle edits into ChangeListener callbacks. It fills a text field with a directory picked in
 * a chooser made by the injected factory, and shows error dialogs. Subclasses lay out their
 * components in build() and must implement propertyChange themselves.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.ui.filechooser.FileChooserFactory;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

@SuppressWarnings("PMD.AbstractClassWithoutAbstractMethod")
abstract class AbstractConfigurationPanel extends JPanel implements PropertyChangeListener {

    /**
     * Asked for a new chooser on every chooseDirectory call, so no chooser state carries over
     * between calls.
     */
    protected final FileChooserFactory fileChooserFactory;

    protected AbstractConfigurationPanel(FileChooserFactory fileChooserFactory) {
        this.fileChooserFactory = fileChooserFactory;
    }

    /**
     * Nothing in this class calls it.
     */
    abstract void build();

    /**
     * Shared preferred size for panel buttons: 80 by 25 pixels.
     */
    final Dimension preferredButtonSize = new Dimension(80, 25);

    /**
     * Insert, remove and attribute changes all reach the listener as one kind of ChangeEvent, with
     * the text component as its source.
     */
    protected static void addChangeListener(final JTextComponent component, ChangeListener changeListener) {

        // forwards every document change to the change listener on the event dispatch thread
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Because the call is queued, the listener runs after the document has finished
                // its change and the current event has returned.
                SwingUtilities.invokeLater(() -> changeListener.stateChanged(new ChangeEvent(component)));
            }
        };

        Document document = component.getDocument();
        // A component without a document gets no listener. The listener stays on this document, so
        // a document set later with setDocument is not watched.
        if (document != null) {
            document.addDocumentListener(listener);
        }
    }

    protected static void addChangeListener(final JToggleButton component, ChangeListener changeListener) {
        // Item events fire on both selection and deselection, and the listener is called at once,
        // on the thread that changed the button.
        component.addItemListener(e -> changeListener.stateChanged(new ChangeEvent(component)));
    }

    void chooseDirectory(JTextField txtField) {
        JFileChooser fileChooser = fileChooserFactory.createFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // The current text is made canonical first, so a relative entry such as "a/../b" turns
        // into an absolute path before the existence check.
        String currentDir = fixPath(txtField.getText());
        if (currentDir != null && !currentDir.trim().isEmpty()) {
            File directory = new File(currentDir);
            // The chooser preselects only a directory that exists and has a parent. A filesystem
            // root keeps the chooser's default position.
            if (directory.exists() && directory.getParentFile() != null) {
                fileChooser.setSelectedFile(directory);
            }
        }
        // The dialog is modal to this panel. The field changes only when the user approves, so
        // cancelling leaves the text as it was.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            txtField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    private String fixPath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            // If the path cannot be canonicalised, the raw text is used and the exists check
            // decides what happens to it.
            return path;
        }
    }

    void showMessage(String message) {
        JOptionPane.showMessageDialog(this, message, "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
