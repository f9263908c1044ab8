/*
 * Builds a panel with a data row and a logs row, each with a text field and a browse button, and
 * shows it in an OK/Cancel dialog. On OK it writes the edited paths into the folder models and
 * into the settings under fixed keys. A row can be edited only when the option covers it and the
 * profile does not fix that folder. addRow returns null for a locked row, and apply then skips
 * that folder.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.settings.UiSettings;

import java.awt.Component;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import org.springframework.beans.factory.annotation.Autowired;


/**
 * Asks for the data and logs folders in a dialog. On OK the folders the option edits, and the
 * profile does not fix, are set in the model and in the given settings.
 */
@org.springframework.stereotype.Component
public class WorkingFoldersEditor {
    private static final String DATA_KEY = "db.dir";
    private static final String LOGS_KEY = "log.dir";

    private final StringResource strRes;
    private final FileChooserFactory fileChooserFactory;

    @Autowired
    WorkingFoldersEditor(StringResource strRes, FileChooserFactory fileChooserFactory) {
        this.strRes = strRes;
        this.fileChooserFactory = fileChooserFactory;
    }

    /** Returns whether the user confirmed the dialog. */
    public boolean edit(Component parent, UiSettings settings, WorkingFoldersModel model, WorkingFolderOption option) {
        // Three columns (label, a field that grows to fill the width, browse button); "ins 0"
        // removes the panel's own inset.
        JPanel panel = new JPanel(new MigLayout("ins 0", "[][grow, fill][]"));
        JTextField dataField = addRow(panel, "ui.working.folders.data", model.getDataFolder(), option.isData());
        JTextField logsField = addRow(panel, "ui.working.folders.logs", model.getLogsFolder(), option.isLogs());
        int answer = JOptionPane.showConfirmDialog(parent, panel, option.getTitle().toText(strRes),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel, closing the dialog, or any other answer leaves the models and settings
        // untouched.
        if (answer != JOptionPane.OK_OPTION) {
            return false;
        }
        apply(settings, DATA_KEY, model.getDataFolder(), dataField);
        apply(settings, LOGS_KEY, model.getLogsFolder(), logsField);
        return true;
    }

    private JTextField addRow(JPanel panel, String labelKey, WorkingFolderModel folder, boolean edited) {
        JTextField field = new JTextField(folder.getPath(), 30);
        // Example: an option that edits data only, with the data folder profiled, leaves both rows
        // disabled, so OK writes nothing.
        boolean editable = edited && !folder.isProfiled();
        field.setEnabled(editable);
        JButton browse = new JButton(strRes.getString("ui.browse"));
        browse.setEnabled(editable);
        browse.addActionListener(e -> {
            JFileChooser chooser = fileChooserFactory.createFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // selectDir gets the text currently in the field, not the model's path, so a path
            // typed before browsing is passed on.
            fileChooserFactory.selectDir(chooser, field.getText());
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                File selected = chooser.getSelectedFile();
                field.setText(selected.getPath());
            }
        });
        panel.add(new JLabel(strRes.getString(labelKey)));
        panel.add(field);
        panel.add(browse, "wrap");
        // A null return marks a locked row, which apply leaves alone.
        return editable ? field : null;
    }

    private static void apply(UiSettings settings, String key, WorkingFolderModel folder, JTextField field) {
        // Blank or whitespace-only input keeps the old path; otherwise the trimmed text is used,
        // so " logs " becomes "logs".
        if (field != null && !field.getText().trim().isEmpty()) {
            folder.setPath(field.getText().trim());
            // Stores the model's path after setPath rather than the raw field text.
            settings.setString(key, folder.getPath());
        }
    }
}
