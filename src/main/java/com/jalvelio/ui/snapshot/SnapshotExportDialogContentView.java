/*
 * Adapts SnapshotExportView to the generic dialog contract: once attached to a dialog view it
 * configures it, and it closes that dialog when a SnapshotExportDialogDisposeEvent arrives on the
 * shared event bus. The view's buttons and the window's closing hook all close through that single
 * event. This only works after opened() has registered this object with the bus.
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
 * This classes role in life is to glue the UiDialog and the SnapshotExportView together.
 * It receives events from the SnapshotExportView and triggers updates on the UiDialog.
 */
public class SnapshotExportDialogContentView implements UiDialogContentView {
    private final StringResource strRes;
    private final SnapshotExportView snapshotExportView;
    private final EventBus eventBus;
    private Optional<UiDialogView> parentView = Optional.empty();


    SnapshotExportDialogContentView(final StringResource strRes, final SnapshotExportView snapshotExportView, final EventBus eventBus) {

        this.strRes = strRes;
        this.snapshotExportView = snapshotExportView;
        this.eventBus = eventBus;
    }


    @Override
    public void setParentView(final UiDialogView view) {
        // A null view leaves parentView empty, so nothing is configured and a later dispose event
        // closes nothing.
        this.parentView = Optional.ofNullable(view);
        this.parentView.ifPresent(v -> {
            v.setTitle(strRes.getString("ui.snapshot.title.snapshot.backup"));
            v.setDefaultButton(snapshotExportView.getDefaultButton());
            v.setModal(true);
            v.setResizable(true);
            v.pack();
        });
    }


    @Override
    public JComponent getUI() {
        return snapshotExportView.getUI();
    }

    @Override
    public void opened() {
        eventBus.register(this);
    }

    @Override
    public void closing() {
        // Window closing is routed through the bus rather than disposing directly, so it reaches
        // the same handler used by OK, Cancel and Backup now.
        eventBus.post(new SnapshotExportDialogDisposeEvent());
    }

    @Subscribe
    void handleSnapshotExportDialogDisposeEvent(SnapshotExportDialogDisposeEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
        // Unregistering stops this instance from reacting to dispose events posted for later
        // export dialogs on the same bus.
        eventBus.unregister(this);
    }
}
