/*
 * Builds a row for one working folder, the data folder or the logs folder depending on the option:
 * a caption, the folder's current path and an Edit button. A WorkingFoldersModel is built from the
 * given settings for each row, and the editor works on that same model, so after a confirmed edit
 * the row re-reads the path from it. The Edit button is disabled when the chosen folder is
 * profiled.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFolderModel;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.folders.WorkingFoldersModel;
import com.jalvelio.ui.folders.WorkingFoldersModelFactory;
import com.jalvelio.ui.settings.UiSettings;

import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.stereotype.Component;

/**
 * Shows one working folder with an Edit button that opens the working folders editor for it; the
 * edited path goes into the dialog's settings transaction.
 */
@Component
class WorkingFolderPanel {
    private final StringResource strRes;
    private final WorkingFoldersEditor workingFoldersEditor;
    private final WorkingFoldersModelFactory workingFoldersModelFactory;

    WorkingFolderPanel(StringResource strRes, WorkingFoldersEditor workingFoldersEditor,
                       WorkingFoldersModelFactory workingFoldersModelFactory) {
        this.strRes = strRes;
        this.workingFoldersEditor = workingFoldersEditor;
        this.workingFoldersModelFactory = workingFoldersModelFactory;
    }

    JPanel create(UiSettings settings, WorkingFolderOption option) {
        WorkingFoldersModel model = workingFoldersModelFactory.create(settings);
        // The folder accessor is picked once and applied again after each edit instead of caching
        // the folder, so the label shows whatever path the editor left in the model.
        Function<WorkingFoldersModel, WorkingFolderModel> folder =
                option.isData() ? WorkingFoldersModel::getDataFolder : WorkingFoldersModel::getLogsFolder;
        JPanel panel = new JPanel(new MigLayout("ins 0", "[][grow, fill][]"));
        JLabel path = new JLabel(folder.apply(model).getPath());
        JButton edit = new JButton(strRes.getString("ui.edit"));
        edit.setEnabled(!folder.apply(model).isProfiled());
        edit.addActionListener(e -> {
            // The label changes only when the editor returns true; on false the old path stays.
            if (workingFoldersEditor.edit(panel, settings, model, option)) {
                path.setText(folder.apply(model).getPath());
            }
        });
        panel.add(new JLabel(strRes.getString(option.isData() ? "ui.working.folders.data" : "ui.working.folders.logs")));
        panel.add(path);
        panel.add(edit);
        return panel;
    }
}
