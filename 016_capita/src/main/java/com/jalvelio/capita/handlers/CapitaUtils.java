/*
 * Looks up single server and database models in sets by id or name, and module models in a
 * CapitaModel's base and user maps, returning Optional in every case. Each set lookup gathers
 * every match first and uses Guava's checkState to throw IllegalStateException when more than one
 * entry matches, so a caller gets either the unique entry or empty. The module lookups only read a
 * map, where the key is already unique, so they need no duplicate check.
 */
package com.jalvelio.capita.handlers;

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

    public static Optional<CapitaUserServerModel> getUserServerModel(Set<CapitaUserServerModel> servers, UUID id) {
        // The whole set is filtered into a list instead of stopping at the first hit so the size
        // check below can see duplicates: two servers sharing the id give a list of size 2 and an
        // IllegalStateException, while no match gives an empty Optional.
        List<CapitaUserServerModel> serverList = servers.stream()
                .filter(server -> server.getId().equals(id))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting user servers setups found");

        return serverList.stream().findFirst();
    }

    public static Optional<CapitaUserServerModel> getUserServerModel(Set<CapitaUserServerModel> servers, String name) {
        // Servers whose name Optional is empty are dropped before comparing, so they never match;
        // a null name argument compares unequal to every present name and so matches nothing.
        List<CapitaUserServerModel> serverList = servers.stream()
                .filter(server -> server.getServer().isPresent())
                .filter(server -> Objects.equals(server.getServer().get(),name))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting user servers setups found");

        return serverList.stream().findFirst();
    }

    public static Optional<CapitaBaseServerModel> getBaseServerModel(Set<CapitaBaseServerModel> servers, UUID id) {
        List<CapitaBaseServerModel> serverList = servers.stream()
                .filter(server -> Objects.equals(server.getId(), id))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting base servers setups found");


        return serverList.stream().findFirst();
    }

    public static Optional<CapitaBaseServerModel> getBaseServerModel(Set<CapitaBaseServerModel> servers, String name) {
        List<CapitaBaseServerModel> serverList = servers.stream()
                .filter(server -> Objects.equals(server.getServer(),name))
                .collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting base servers setups found");

        return serverList.stream().findFirst();
    }

    /**
     * Names are matched exactly, so at most one database per name may exist in the set before this
     * throws.
     */
    public static Optional<CapitaUserDatabaseModel> getUserDatabaseModel(Set<CapitaUserDatabaseModel> databases, String name) {
        List<CapitaUserDatabaseModel> databaseList = databases.stream()
                .filter(database -> Objects.equals(database.getName(),name))
                .collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");

        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseDatabaseModel> getBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases, UUID id) {
        List<CapitaBaseDatabaseModel> databaseList = databases.stream()
                .filter(database -> Objects.equals(database.getId(),id))
                .collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");

        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseDatabaseModel> getBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases, String name) {
        List<CapitaBaseDatabaseModel> databaseList = databases.stream()
                .filter(database -> Objects.equals(database.getName(),name))
                .collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");

        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseModuleModel> getBaseModule(CapitaModel capitaModel, CapitaModule module) {
         // getBase maps each module to its base model; a module with no entry yields empty rather
         // than null.
         Map<CapitaModule, CapitaBaseModuleModel> base = capitaModel.getBase();
        if(base.containsKey(module))
            return Optional.of(base.get(module));

        return Optional.empty();
    }

    public static Optional<CapitaUserModuleModel> getUserModule(CapitaModel capitaModel, CapitaModule module) {
         // Same lookup against the user map; CapitaOfflineHandler and CapitaTransferModelBuilder
         // test the same containsKey condition to decide whether a user configuration exists.
         Map<CapitaModule, CapitaUserModuleModel> user = capitaModel.getUser();
        if(user.containsKey(module))
            return Optional.of(user.get(module));

        return Optional.empty();
    }



}
