/*
 * Drives the Exchange tree view during a restore. It holds the optional server model that
 * ExchangeUiRestoreService builds for the loaded backup and pushes it to the view. It runs
 * include, exclude, remove and clear on entries unless the model is read-only, and it never offers
 * forget.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiRestoreController implements ExchangeUiController {
    private final ExchangeUiRestoreService service;
    /**
     * Empty until init() or reset() runs; with no model, the read-only check answers false and no
     * database counts as selected.
     */
    private Optional<ExchangeUiServer> model = Optional.empty();
    private ExchangeUiView view;

    @Autowired
    ExchangeUiRestoreController(ExchangeUiRestoreService service) {
        this.service = service;
    }

    @Override
    public void setView(ExchangeUiView view) {
        this.view = view;
    }

    @Override
    public void init(Optional<ExchangeUiServer> model) {
        this.model = model;
    }

    @Override
    public void loadModel() {
        view.setModel(model);
    }

    public void reset(BackupInfo backupInfo, BackupInfoExtended dataModel) {
        Preconditions.checkNotNull(dataModel, "dataModel");
        // reset() needs setView() to have run, since the new model is pushed straight to the view.
        Preconditions.checkNotNull(view, "view");

        model = service.getBackupModel(backupInfo, dataModel);
        view.setModel(model);
    }

    @Override
    public boolean isForgetSupported() {
        return false;
    }

    @Override
    public boolean mayForget(ExchangeUiTreeEntry entry) {
        return false;
    }

    @Override
    public void include(ExchangeUiTreeEntry entry) {
        // Every rule command goes through doCommand, which silently ignores it when the model is
        // read-only.
        doCommand(entry::include);
    }

    @Override
    public void exclude(ExchangeUiTreeEntry entry) {
        doCommand(entry::exclude);
    }

    @Override
    public void remove(ExchangeUiTreeEntry entry) {
        doCommand(entry::remove);
    }

    @Override
    public void clear(ExchangeUiTreeEntry entry) {
        doCommand(entry::clear);
    }

    @Override
    public void forget(ExchangeUiTreeEntry entry) {
        // isForgetSupported() returns false, so the popup layout never adds a forget item that
        // could reach this.
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkFileVssEnabled() {
        view.showWarning(false);
    }

    public BasicSelectionModel getSelectionModel() {
        return service.getSelectionModel();
    }

    boolean anyRestorableDatabaseSelected() {
        return model.isPresent() && service.anyRestorableDatabaseSelected(model.get());
    }

    private boolean isReadOnly() {
        return model.map(ExchangeUiServer::isReadOnly).orElse(false);
    }

    @Override
    public void showContextMenu(int x, int y, ExchangeUiTreeEntry entry) {
        // A read-only model shows no context menu at all.
        if (isReadOnly()) {
            return;
        }
        view.showContextMenu(x, y, entry);
    }

    private void doCommand(Runnable command) {
        if (isReadOnly()) {
            return;
        }
        command.run();
    }
}
