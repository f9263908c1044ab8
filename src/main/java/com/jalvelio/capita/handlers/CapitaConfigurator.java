/*
 * Produces updated copies of a CapitaModel, whose base and user maps are keyed by CapitaModule, by
 * rebuilding it through CapitaModel.builder(model) with one map replaced. The server, database and
 * directory setters all end in the Optional-based setModule, which swaps in the module's new base
 * entry. setTransferModules replaces both maps at once with immutable copies, which is why the
 * per-module setters copy the maps before writing.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class CapitaConfigurator {

    /**
     * Adds or replaces the user entry for one module; because the write goes to a new HashMap, the
     * passed model's own user map is left unchanged.
     */
    public CapitaModel setModule(CapitaModel model, CapitaModule module, CapitaUserModuleModel capitaModuleModel) {
        // The model's user map may be immutable, so put writes into a mutable copy of it.
        Map<CapitaModule, CapitaUserModuleModel> user = new HashMap<>(model.getUser());
        user.put(module, capitaModuleModel);
        return CapitaModel
                .builder(model)
                .user(user)
                .build();
    }

    /**
     * A present value replaces the module's base entry and an empty Optional removes it. As with
     * user, the base map is changed in a mutable copy.
     */
    CapitaModel setModule(CapitaModel model, CapitaModule module, Optional<CapitaBaseModuleModel> capitaModuleModel) {
        Map<CapitaModule, CapitaBaseModuleModel> base = new HashMap<>(model.getBase());
        if (capitaModuleModel.isPresent()) {
            base.put(module, capitaModuleModel.get());
        } else {
            base.remove(module);
        }
        return CapitaModel
                .builder(model)
                .base(base)
                .build();
    }

    /**
     * Replaces the database set of one server in one module's base entry, creating the server with
     * just its id when no stored server matches.
     */
    CapitaModel setDatabasesBase(CapitaModel model, CapitaModule module, UUID serverId, List<CapitaBaseDatabaseModel> databases) {
        Optional<CapitaBaseModuleModel> baseModuleModel = Optional.ofNullable(model.getBase().get(module));
        // When the module has no base entry, an empty server set is used and the module entry is
        // built from the absent Optional.
        Set<CapitaBaseServerModel> servers = baseModuleModel.isPresent() ? baseModuleModel.get().getServers() : new HashSet<>();
        CapitaBaseServerModel serverOld = CapitaUtils.getBaseServerModel(servers, serverId).orElse(
                CapitaBaseServerModel.builder()
                        .id(serverId)
                        .build()
        );
        Set<CapitaBaseDatabaseModel> databasesDisk = serverOld.getDatabases();
        Set<CapitaBaseDatabaseModel> databasesToAdd = new HashSet<>();
        // Stored databases take precedence over incoming ones with the same id, and stored
        // databases missing from the list are dropped; for example, stored {id1, id2} with
        // incoming {id1, id3} gives the stored id1 and the incoming id3.
        databases.forEach(database -> databasesToAdd.add(CapitaUtils.getBaseDatabaseModel(databasesDisk, database.getId()).orElse(database)));
        CapitaBaseServerModel serverNew = CapitaBaseServerModel
                .builder(serverOld)
                .databases(databasesToAdd)
                .build();
        // Servers are matched by id, so any old entry for this id is removed before the rebuilt
        // one is added, keeping one entry per server id.
        servers.removeIf(server -> Objects.equals(server.getId(), serverNew.getId()));
        servers.add(serverNew);
        return setModule(
                model,
                module,
                Optional.of(CapitaBaseModuleModel
                        .builder(baseModuleModel)
                        .servers(servers)
                        .build()
                ));
    }

    /**
     * Replaces the module's whole server set, while the builder keeps the module entry's other
     * fields such as directories.
     */
    CapitaModel setServersBase(CapitaModel model, CapitaModule module, Set<CapitaBaseServerModel> servers) {
        CapitaBaseModuleModel capitaBaseModuleModel = model.getBase().get(module);
        return setModule(
                model,
                module,
                Optional.of(CapitaBaseModuleModel
                        .builder(capitaBaseModuleModel)
                        .servers(servers)
                        .build()
                ));
    }

    /**
     * Replaces the module's directory map in the same way, leaving its servers as they were.
     */
    CapitaModel setDirectoriesBase(CapitaModel model, CapitaModule module, Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories) {
        return setModule(
                model,
                module,
                Optional.of(CapitaBaseModuleModel
                        .builder(model.getBase().get(module))
                        .directories(directories)
                        .build()
                ));
    }

    /**
     * Rebuilds both maps from scratch, so modules absent from the input disappear from the model
     * entirely.
     */
    public CapitaModel setTransferModules(CapitaModel model, Map<CapitaModule, CapitaTransferModel> modules) {
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = new HashMap<>();
        Map<CapitaModule, CapitaUserModuleModel> userModules = new HashMap<>();
        modules.forEach((k, v) -> fillModules(k, v, baseModules, userModules));
        // Guava's ImmutableMap.copyOf rejects null keys and values; fillModules has already
        // skipped null parts.
        return CapitaModel.builder(model)
                .base(ImmutableMap.copyOf(baseModules))
                .user(ImmutableMap.copyOf(userModules))
                .build();
    }

    /**
     * A transfer model whose base or user part is null contributes no entry to that map, so a
     * module can end up in one map only.
     */
    private void fillModules(CapitaModule module, CapitaTransferModel model, Map<CapitaModule,
            CapitaBaseModuleModel> baseModules, Map<CapitaModule, CapitaUserModuleModel> userModules) {
        if (model.getBase() != null) {
            baseModules.put(module, model.getBase());
        }
        if (model.getUser() != null) {
            userModules.put(module, model.getUser());
        }
    }
}
