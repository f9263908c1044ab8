/*
 * Connects SnapshotImportView to the generic dialog: once attached it titles the dialog and makes
 * it modal and resizable, and it closes the dialog when a SnapshotImportDialogDisposeEvent is
 * posted on the event bus. Registration happens in opened() and removal in the dispose handler, so
 * events are handled only while the dialog is open. An event type separate from the export
 * dialog's keeps the two dialogs from closing each other.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

/**
 * This classes role in life is to glue the UiDialog and the SnapshotImportView together.
 * It receives events from the SnapshotImportView and triggers updates on the UiDialog.
 */
public class SnapshotImportDialogContentView implements UiDialogContentView {
    private final StringResource strRes;
    private final SnapshotImportView snapshotImportView;
    private final EventBus eventBus;
    private Optional<UiDialogView> parentView = Optional.empty();

    SnapshotImportDialogContentView(final StringResource strRes, final SnapshotImportView snapshotImportView, final EventBus eventBus) {
        this.strRes = strRes;
        this.snapshotImportView = snapshotImportView;
        this.eventBus = eventBus;
    }

    @Override
    public void setParentView(final UiDialogView view) {
        this.parentView = Optional.ofNullable(view);
        this.parentView.ifPresent(v -> {
            v.setTitle(strRes.getString("ui.snapshot.dialog.title"));
            v.setModal(true);
            v.setResizable(true);
            v.pack();
        });
    }

    @Override
    public JComponent getUI() {
        return snapshotImportView.getUI();
    }

    @Override
    public void opened() {
        eventBus.register(this);
    }

    @Override
    public void closing() {
        // Window closing goes through the bus, reaching the same handler that the view's OK and
        // Cancel buttons trigger.
        eventBus.post(new SnapshotImportDialogDisposeEvent());
    }

    @Subscribe
    void handleSnapshotImportDialogDisposeEvent(SnapshotImportDialogDisposeEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
        eventBus.unregister(this);
    }
}
