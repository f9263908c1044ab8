/*
 * Opens the restore settings dialog when fired. Each invocation creates a new SnapshotImportView
 * inside a SnapshotImportDialogContentView and hosts it in a UiDialog owned by the event source's
 * window. The dialog is then packed, centered on that window and shown. The injected string
 * resources, settings, event bus and chooser factory are only passed through to the view.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Action for presenting the Restore dialog.
 */
@Component
public class SnapshotImportAction implements ActionListener {

    private final StringResource strRes;
    private final ConnectedUiSettings settings;
    private final EventBus eventBus;
    private final UiSnapshotSettings uiSnapshotSettings;
    private final FileChooserFactory fileChooserFactory;

    @Autowired
    SnapshotImportAction(final StringResource strRes, final EventBus eventBus, final ConnectedUiSettings settings, final UiSnapshotSettings uiSnapshotSettings, final FileChooserFactory fileChooserFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.settings = settings;
        this.uiSnapshotSettings = uiSnapshotSettings;
        this.fileChooserFactory = fileChooserFactory;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The event source must be an AWT component, or the cast throws ClassCastException; its
        // window ancestor owns the dialog and is the reference for centering it.
        final Window window = UiUtilities.getWindowAncestor(((java.awt.Component) e.getSource()));
        final UiDialog snapshotdialog = new UiDialog(window, new SnapshotImportDialogContentView(strRes, new SnapshotImportView(strRes, settings, eventBus, uiSnapshotSettings, fileChooserFactory), eventBus));
        snapshotdialog.pack();
        snapshotdialog.setLocationRelativeTo(window);
        snapshotdialog.setVisible(true);
    }

}
