/*
 * Opens the snapshot backup settings dialog when fired. Each invocation builds a new
 * SnapshotExportView and wraps it in a SnapshotExportDialogContentView. That view is hosted in a
 * UiDialog owned by the window containing the event source, which is then packed, centered and
 * shown. The collaborators injected by Spring are only passed through to the view.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.main.BackupAction;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotExportAction implements ActionListener
{
    private final BackupAction backupAction;
    private final ConnectedUiSettings settings;
    private final UiStyles uiStyles;
    private final StringResource strRes;
    private final UiSnapshotSettings uiSnapshotSettings;
    private final EventBus eventBus;
    private final FileChooserFactory fileChooserFactory;

    @Autowired
    SnapshotExportAction(final BackupAction backupAction, final ConnectedUiSettings settings, final UiStyles uiStyles,
            final StringResource strRes, final UiSnapshotSettings uiSnapshotSettings, final EventBus eventBus, final FileChooserFactory fileChooserFactory) {
        this.backupAction = backupAction;
        this.settings = settings;
        this.uiStyles = uiStyles;
        this.strRes = strRes;
        this.uiSnapshotSettings = uiSnapshotSettings;
        this.eventBus = eventBus;
        this.fileChooserFactory = fileChooserFactory;
    }


    @Override
    public void actionPerformed(final ActionEvent e) {
        // The event source must be an AWT component, or the cast throws ClassCastException; its
        // window ancestor becomes both the dialog owner and the centering reference.
        final Window window = UiUtilities.getWindowAncestor(((java.awt.Component) e.getSource()));
        // A new view per click means each opening reads the settings through its own, newly begun
        // transaction instead of reusing one from an earlier dialog.
        final UiDialog snapshotdialog = new UiDialog(window, new SnapshotExportDialogContentView(strRes, new SnapshotExportView(backupAction, strRes, uiStyles, uiSnapshotSettings, eventBus, settings, fileChooserFactory), eventBus));
        snapshotdialog.pack();
        snapshotdialog.setLocationRelativeTo(window);
        snapshotdialog.setVisible(true);

    }
}
