/*
 * Static lookup helpers over the Capita model: they find a server or database in a set by id or
 * name, fetch a module's base or user entry, and resolve a user server's name. Every set lookup
 * streams the set through a filter and collects the matches. If more than one entry matches,
 * Guava's checkState throws IllegalStateException, so duplicates surface as an error rather than
 * an arbitrary pick. No match gives an empty Optional, as does an empty set.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.capita.InvalidCapitaModelConfigurationException;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CapitaUtils {

    /**
     * Matches on the user server's own id using equals. With servers holding ids A and B, asking
     * for B returns that server; two entries that both hold B fail the check.
     */
    public static Optional<CapitaUserServerModel> getUserServerModel(Set<CapitaUserServerModel> servers, UUID id) {
        final List<CapitaUserServerModel> serverList = servers.stream()
                .filter(server -> server.getId().equals(id))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting user servers setups found");
        return serverList.stream().findFirst();
    }

    /**
     * User servers carry an optional name, and entries with no name are skipped before comparing,
     * so a null name argument never matches.
     */
    public static Optional<CapitaUserServerModel> getUserServerModel(Set<CapitaUserServerModel> servers, String name) {
        final List<CapitaUserServerModel> serverList = servers.stream()
                .filter(server -> server.getServer().isPresent())
                .filter(server -> Objects.equals(server.getServer().get(), name))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting user servers setups found");
        return serverList.stream().findFirst();
    }

    /**
     * Compared through Objects.equals, so a null id matches base servers whose id is null.
     */
    public static Optional<CapitaBaseServerModel> getBaseServerModel(Set<CapitaBaseServerModel> servers, UUID id) {
        final List<CapitaBaseServerModel> serverList = servers.stream()
                .filter(server -> Objects.equals(server.getId(), id))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting base servers setups found");
        return serverList.stream().findFirst();
    }

    /**
     * Base servers hold the name as a plain value, and Objects.equals lets a null name match base
     * servers that have no name.
     */
    public static Optional<CapitaBaseServerModel> getBaseServerModel(Set<CapitaBaseServerModel> servers, String name) {
        final List<CapitaBaseServerModel> serverList = servers.stream()
                .filter(server -> Objects.equals(server.getServer(), name))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting base servers setups found");
        return serverList.stream().findFirst();
    }

    /**
     * The database lookups follow the same rule: at most one match, otherwise
     * IllegalStateException.
     */
    public static Optional<CapitaUserDatabaseModel> getUserDatabaseModel(Set<CapitaUserDatabaseModel> databases, String name) {
        final List<CapitaUserDatabaseModel> databaseList = databases.stream()
                .filter(database -> Objects.equals(database.getName(), name))
                .collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");
        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseDatabaseModel> getBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases, UUID id) {

        final List<CapitaBaseDatabaseModel> databaseList = databases.stream()
                .filter(database -> Objects.equals(database.getId(), id))
                .collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");
        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseDatabaseModel> getBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases, String name) {

        final List<CapitaBaseDatabaseModel> databaseList = databases.stream()
                .filter(database -> Objects.equals(database.getName(), name))
                .collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");
        return databaseList.stream().findFirst();
    }


    /**
     * Returns empty when the model's base map has no key for the module.
     */
    public static Optional<CapitaBaseModuleModel> getBaseModule(CapitaModel capitaModel, CapitaModule module) {
        Map<CapitaModule, CapitaBaseModuleModel> base = capitaModel.getBase();

        if (base.containsKey(module)) {
            return Optional.of(base.get(module));
        }

        return Optional.empty();
    }

    /**
     * Works like getBaseModule but reads the model's user map.
     */
    public static Optional<CapitaUserModuleModel> getUserModule(CapitaModel capitaModel, CapitaModule module) {
        Map<CapitaModule, CapitaUserModuleModel> user = capitaModel.getUser();

        if (user.containsKey(module)) {
            return Optional.of(user.get(module));
        }

        return Optional.empty();
    }

    /**
     * Prefers the name stored on the user server. Only when that is absent does it look in the
     * module's base entry for the server with the same id. Example: a user server with id U and no
     * name, in a module whose base servers include id U named SQL01, yields SQL01. If the base
     * module, a base server with id U, or that server's name is missing,
     * InvalidCapitaModelConfigurationException is thrown; two base servers with id U give
     * IllegalStateException instead.
     */
    public static String getServerName(CapitaUserServerModel server,
                                       CapitaModule capitaModule,
                                       CapitaModel model) {

        return server.getServer().orElseGet(() ->
            Optional.ofNullable(model.getBase().get(capitaModule))
                    .flatMap(module -> CapitaUtils.getBaseServerModel(module.getServers(), server.getId()))
                    .map(CapitaBaseServerModel::getServer)
                    .orElseThrow(() -> new InvalidCapitaModelConfigurationException("No base reference found for " + server.getId().toString())));
    }
}
