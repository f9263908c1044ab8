/*
 * Reconciles a module's stored configuration with what discovery found at runtime, producing a
 * CapitaModel whose base servers, databases and directories are labelled DISCOVERED, OFFLINE or
 * CUSTOM. detectOffline keeps the discovered base only if its tool path exists, then resolves each
 * user server and directory against the discovered base first, the base stored on disk second, and
 * the user's own settings last. detectCustomDatabases does a similar merge for one server's
 * database query, adding user databases the query did not return. Model updates go through
 * CapitaConfigurator; the handler keeps no state beyond its three collaborators.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDatabaseRequestServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaState;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CapitaOfflineHandler {

    private CapitaConfigurator capitaConfigurator;
    private FileService fileService;
    private ApplicationStoragePath applicationStoragePath;

    public CapitaOfflineHandler(CapitaConfigurator capitaConfigurator, FileService fileService, ApplicationStoragePath applicationStoragePath) {

        this.capitaConfigurator = capitaConfigurator;
        this.fileService = fileService;
        this.applicationStoragePath = applicationStoragePath;
    }
    public CapitaModel detectOffline(CapitaModel capita, CapitaModule module, Optional<CapitaBaseModuleModel> discoveredBaseOptional){

        // A discovered base whose tool path is unset or missing on the file system is treated as
        // not discovered at all, so every entry falls back to the disk copy or to custom settings.
        Optional<CapitaBaseModuleModel> baseDiscovered = discoveredBaseOptional.isPresent() ? getBaseModule(discoveredBaseOptional.get()) : Optional.empty();

        // Without user settings for the module there is nothing to reconcile, so only the
        // discovered base, possibly empty, is stored.
        if(!capita.getUser().containsKey(module))
            return capitaConfigurator.setModule(capita, module, baseDiscovered);

        Optional<CapitaBaseModuleModel> baseDisk = Optional.ofNullable(capita.getBase().get(module));

        // servers
        Set<CapitaBaseServerModel> baseServersDiscovered =  baseDiscovered.map(CapitaBaseModuleModel::getServers).orElse(Collections.emptySet());
        Set<CapitaBaseServerModel> baseServersDisk = baseDisk.map(CapitaBaseModuleModel::getServers).orElse(Collections.emptySet());


        // The result starts as a mutable copy of every discovered server, so discovered servers
        // the user never configured stay unchanged. Example: discovered {A, B}, user {B, C}, and
        // disk holding C with a discovered marker give {A, B as DISCOVERED, C as OFFLINE}.
        Set<CapitaBaseServerModel> servers = Sets.newHashSet(baseServersDiscovered);

        // directories
        Map<CapitaDirectoryId,CapitaBaseDirectoryModel> baseDirectoriesDiscovered = baseDiscovered.map(CapitaBaseModuleModel::getDirectories).orElse(Collections.emptyMap());
        Map<CapitaDirectoryId,CapitaBaseDirectoryModel> baseDirectoriesDisk =   baseDisk.map(CapitaBaseModuleModel::getDirectories).orElse(Collections.emptyMap());

        // Every discovered directory is kept too, and user directories then overwrite or add
        // entries by key, so no removal step is needed here.
        Map<CapitaDirectoryId,CapitaBaseDirectoryModel> directories = new HashMap<>(baseDirectoriesDiscovered);

        CapitaUserModuleModel user = capita.getUser().get(module);

        user.getServers().forEach(userServer -> {
            // getBaseServer throws IllegalStateException when a server must become CUSTOM but has
            // no name, or when a set holds two servers with the same id.
            CapitaBaseServerModel baseServer = getBaseServer(baseServersDiscovered,baseServersDisk,userServer);
            // The rebuilt server is a new object with a changed state and databases, so adding it
            // without first removing by id could leave two entries for the same server.
            servers.removeIf(serverModel -> Objects.equals(serverModel.getId(), userServer.getId()));
            servers.add(baseServer);
        });

        user.getDirectories().forEach((k,v) -> {
            CapitaBaseDirectoryModel directory = getDirectory(k,v,baseDirectoriesDiscovered,baseDirectoriesDisk);
            directories.put(k, directory);
        });

        // Each configurator call takes the model returned by the previous one, so the base module,
        // directories and servers are applied in that order to one chained result.
        CapitaModel capitaModelBaseSet = capitaConfigurator.setModule(capita,module,baseDiscovered);
        CapitaModel capitaModelWithDirectories = capitaConfigurator.setDirectoriesBase(capitaModelBaseSet, module, directories);

        return  capitaConfigurator.setServersBase(capitaModelWithDirectories, module, servers);
    }

    private CapitaBaseDirectoryModel getDirectory(CapitaDirectoryId dirKey, CapitaUserDirectoryModel userDir, Map<CapitaDirectoryId,CapitaBaseDirectoryModel> discoveredDirs, Map<CapitaDirectoryId,CapitaBaseDirectoryModel> diskDirs){

        // Lookup order sets priority: a discovered directory is returned as is, one known only
        // from disk is copied and marked OFFLINE, and anything else becomes CUSTOM with the user's
        // path or the key's default path.
        if(discoveredDirs.containsKey(dirKey)){
            return discoveredDirs.get(dirKey);
        }

        if(diskDirs.containsKey(dirKey)){
            return CapitaBaseDirectoryModel.builder(diskDirs.get(dirKey)).state(CapitaState.OFFLINE).build();
        }

        return CapitaBaseDirectoryModel.builder()
                .state(CapitaState.CUSTOM)
                .path(userDir.getPath().orElse(dirKey.getDefaultPath()))
                .build();
    }

    /**
     * Merges the databases a query returned for one server with the user's databases on that
     * server, marking user databases the query did not return as CUSTOM. Example: query {x, y} and
     * user {y, z} leave z as the only extra, giving [x, y, z as CUSTOM]. The response type depends
     * only on whether the query set is empty: Failure if it is, Success otherwise.
     */
    public Response detectCustomDatabases(CapitaModel modelDisk, CapitaModule capitaModule ,Set<CapitaBaseDatabaseModel> queryDatabases, CapitaDatabaseRequestServerModel server) {

        if(modelDisk.getUser().containsKey(capitaModule)){
            // An unknown server id falls back to a newly built server with a random id, so its
            // databases come from the builder's default; a duplicate id in the user set throws
            // IllegalStateException.
            CapitaUserServerModel serverDisk = CapitaUtils.getUserServerModel(modelDisk.getUser().get(capitaModule).getServers(),server.getId()).orElse(CapitaUserServerModel.builder().id(UUID.randomUUID()).build());
            Set<CapitaUserDatabaseModel> databasesUser = serverDisk.getDatabases();
            Set<CapitaUserDatabaseModel> databasesUserCustom = Sets.newHashSet(databasesUser);
            // User databases are matched to query results by name here but replaced in the result
            // by id below, so a user database whose name was returned counts as found even if its
            // id differs.
            queryDatabases.forEach(queryDatabase -> {
                databasesUserCustom.removeAll(removeDatabase(databasesUserCustom, queryDatabase));
            });

            List<CapitaBaseDatabaseModel> databases = Lists.newArrayList(queryDatabases);
            databasesUserCustom.forEach(database -> {
                CapitaBaseDatabaseModel custom = isCustom(database);
                // Any query result with the same id as a remaining user database is dropped, so
                // that id appears once, as CUSTOM.
                databases.removeIf(databaseModel -> Objects.equals(databaseModel.getId(), database.getId()));
                databases.add(custom);
            });
            ImmutableList list = ImmutableList.copyOf(databases);
            return queryDatabases.isEmpty() ? new Response.Failure(list) : new Response.Success(list);
        } else {
            // With no user settings for the module, the query set is passed back unchanged.
            return queryDatabases.isEmpty() ? new Response.Failure(queryDatabases) : new Response.Success(queryDatabases);
        }

    }

    private List<CapitaUserDatabaseModel> removeDatabase(Set<CapitaUserDatabaseModel> databasesUserCustom, CapitaBaseDatabaseModel queryDatabase) {
        return databasesUserCustom.stream().filter(database -> Objects.equals(database.getName(), queryDatabase.getName())).collect(Collectors.toList());
    }

    private CapitaBaseDatabaseModel isCustom(CapitaUserDatabaseModel databaseUser) {
        return CapitaBaseDatabaseModel.builder()
                .id(databaseUser.getId())
                .name(databaseUser.getName())
                .state(CapitaState.CUSTOM)
                .build();
    }

    private Optional<CapitaBaseModuleModel> getBaseModule(CapitaBaseModuleModel discoveredBase){
        Optional<String> toolPath = discoveredBase.getToolPath();

        if(toolPath.isPresent() && fileService.exists(Paths.get(toolPath.get()))){
            return Optional.of(discoveredBase);
        }

        return Optional.empty();
    }

    /**
     * Resolution order for one user server: discovered base first, then a disk copy that carries a
     * discovered marker, then a custom server built from the user's own settings.
     */
    private CapitaBaseServerModel getBaseServer(Set<CapitaBaseServerModel> baseServersDiscovered, Set<CapitaBaseServerModel> baseServersOld, CapitaUserServerModel userServer){

        UUID serverId = userServer.getId();

        Optional<CapitaBaseServerModel> baseServerModelDiscoveredOptional = CapitaUtils.getBaseServerModel(baseServersDiscovered, serverId);

        if(baseServerModelDiscoveredOptional.isPresent()){
            CapitaBaseServerModel baseServerModel = baseServerModelDiscoveredOptional.get();
            return CapitaBaseServerModel.builder(baseServerModel)
                    .state(CapitaState.DISCOVERED)
                    .databases(buildDiscoveredBaseDatabaseList(baseServerModel.getDatabases(),userServer.getDatabases()))
                    .build();
        }

        // A disk server without a discovered marker is not used and falls through to the CUSTOM
        // case below.
        Optional<CapitaBaseServerModel> baseServerModelDisk = CapitaUtils.getBaseServerModel(baseServersOld, serverId);
        if(baseServerModelDisk.isPresent()){
            CapitaBaseServerModel baseServerModel = baseServerModelDisk.get();
            if(baseServerModel.getDiscovered().isPresent()){
                return CapitaBaseServerModel.builder(baseServerModel)
                        .state(CapitaState.OFFLINE)
                        .databases(buildOfflineBaseDatabaseList(baseServerModel.getDatabases(), userServer.getDatabases()))
                        .build();
            }
        }

        Optional<String> serverName = userServer.getServer();

        // A custom server's dump path defaults to the "capita" folder under the application
        // storage path, made absolute, and building fails with IllegalStateException if the user
        // gave no server name.
        return CapitaBaseServerModel.builder()
                .id(serverId)
                .state(CapitaState.CUSTOM)
                .dumpPath(userServer.getDumpPath().orElse(applicationStoragePath.getPath().resolve("capita").toAbsolutePath().toString()))
                .server(serverName.orElseThrow(() -> new IllegalStateException("Custom server, no name assigned")))
                .databases(buildCustomBaseDatabaseList(userServer.getDatabases()))
                .build();
    }

    /**
     * Keeps every discovered database as is and adds each user database whose id is not among them
     * as CUSTOM; base {d1, d2} and user {d2, d3} give {d1, d2, d3 as CUSTOM}.
     */
    private Set<CapitaBaseDatabaseModel> buildDiscoveredBaseDatabaseList(Set<CapitaBaseDatabaseModel> baseDatabases, Set<CapitaUserDatabaseModel> userDatabases){

        Set<UUID> ids = Sets.newHashSet();
        Set<CapitaBaseDatabaseModel> models = Sets.newHashSet();
        baseDatabases.forEach(baseDatabase -> {
            ids.add(baseDatabase.getId());
            models.add(baseDatabase);
        });

        userDatabases.stream()
                .filter(userDatabase -> !ids.contains(userDatabase.getId()))
                .forEach(userDatabase -> models.add(createCustomBaseDatabase(userDatabase)));
        return models;
    }

   /**
    * Only disk databases with a discovered marker are kept, relabelled OFFLINE; user databases not
    * among those ids become CUSTOM, so an unmarked disk database the user still lists comes back
    * as CUSTOM.
    */
   private Set<CapitaBaseDatabaseModel> buildOfflineBaseDatabaseList(Set<CapitaBaseDatabaseModel> baseDatabases, Set<CapitaUserDatabaseModel> userDatabases){

        Set<UUID> ids = Sets.newHashSet();
        Set<CapitaBaseDatabaseModel> models = Sets.newHashSet();

        baseDatabases.forEach(baseDatabase -> {
            if(baseDatabase.getDiscovered().isPresent()){
                ids.add(baseDatabase.getId());
                models.add(CapitaBaseDatabaseModel.builder(baseDatabase)
                        .state(CapitaState.OFFLINE)
                        .build());
            }
        });

        userDatabases.stream()
                .filter(userDatabase -> !ids.contains(userDatabase.getId()))
                .forEach(userDatabase -> models.add(createCustomBaseDatabase(userDatabase)));
        return models;
    }

    /**
     * A server with no discovered or marked disk base has every user database turned into CUSTOM.
     */
    private Set<CapitaBaseDatabaseModel> buildCustomBaseDatabaseList(Set<CapitaUserDatabaseModel> databases){

        return databases.stream()
                .map(this::createCustomBaseDatabase)
                .collect(Collectors.toSet());
    }

    private CapitaBaseDatabaseModel createCustomBaseDatabase(CapitaUserDatabaseModel database) {
        return CapitaBaseDatabaseModel.builder()
                    .state(CapitaState.CUSTOM)
                    .id(database.getId())
                    .name(database.getName())
                    .build();
    }

}
