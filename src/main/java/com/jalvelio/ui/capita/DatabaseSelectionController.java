/*
 * Holds the Capita SQL server being edited and the databases that server reported. setModel loads
 * the databases through the view controller in a blocking call. The panel reads getDatabases and
 * isSelected to build its check boxes. save sends the new selection through AsyncRequestService
 * and adopts the new model only after the service confirms it.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.ui.AsyncRequestService;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Chooses which databases of one Capita SQL server are backed up. setModel runs off the UI
 * thread: it asks the server for its databases.
 */
class DatabaseSelectionController {

    private final AsyncRequestService requestService;
    private final CapitaViewController viewController;
    /**
     * The server currently shown; it is null until setModel is called with a server or after it is
     * called with null.
     */
    private CapitaUserServerModel model;
    /**
     * These are the databases the server reported, not the ones selected for backup; they start
     * empty.
     */
    private Set<CapitaBaseDatabaseModel> databases = Collections.emptySet();

    DatabaseSelectionController(AsyncRequestService requestService, CapitaViewController viewController) {
        this.requestService = requestService;
        this.viewController = viewController;
    }

    CapitaUserServerModel getModel() {
        return model;
    }

    /**
     * A null model clears the selection.
     */
    void setModel(CapitaUserServerModel model) {
        // The model is stored before loading, so a failing loadDatabases leaves the new model in
        // place next to the previous database set.
        this.model = model;
        if (model == null) {
            databases = Collections.emptySet();
            return;
        }
        // The verify request copies module, id, server and dump path. Empty optionals become null.
        CapitaVerifyServerModel.Builder server = CapitaVerifyServerModel.builder()
                .module(viewController.getCapitaModule())
                .id(model.getId())
                .server(model.getServer().orElse(null))
                .dumpPath(model.getDumpPath().orElse(null));
        // Credentials are added only when the authentication model has them; otherwise the builder
        // is left without them.
        model.getAuthenticationModel().getCredentials().ifPresent(server::credentials);
        databases = viewController.loadDatabases(server.build());
    }

    Set<CapitaBaseDatabaseModel> getDatabases() {
        return databases;
    }

    /**
     * Matching is by name only, so a reported database counts as selected when any saved database
     * has the same name, even with a different id. A null model gives false.
     */
    boolean isSelected(CapitaBaseDatabaseModel database) {
        return model != null && model.getDatabases().stream().anyMatch(selected -> selected.getName().equals(database.getName()));
    }

    /**
     * Stores the server with the given databases selected; the handler hears whether it worked.
     */
    void save(Set<CapitaBaseDatabaseModel> selected, Consumer<Boolean> resultHandler) {
        // The model is captured now, so the request and its success handler use the model from the
        // moment Save was pressed, even if setModel runs meanwhile.
        CapitaUserServerModel oldModel = model;
        ImmutableSet.Builder<CapitaUserDatabaseModel> chosen = ImmutableSet.builder();
        // Each chosen database is reduced to a new user database model that carries only its id
        // and name.
        selected.forEach(database -> chosen.add(new CapitaUserDatabaseModel.Builder()
                .id(database.getId()).name(database.getName()).build()));
        // The builder starts from the old model and replaces only its database set.
        CapitaUserServerModel newModel = CapitaUserServerModel.builder(oldModel).databases(chosen.build()).build();
        requestService.doRequestForObject(() -> viewController.saveServerConfiguration(oldModel, newModel), saved -> {
            if (saved) {
                // The new model is kept only when the service reports success. A false result or
                // an error leaves the old model and tells the handler false.
                model = newModel;
            }
            resultHandler.accept(saved);
        }, error -> resultHandler.accept(false));
    }
}
