/*
 * Builds, reads and saves a stored configuration model for the SIMS, FMS and DISCOVER modules.
 * Most public methods create a fresh map keyed by CapitaTask and pass it down, so each step can
 * record a Response there, and then return the map to the caller. A typical path loads the model
 * from disk, or an empty model if none is stored, and builds the discovered base modules from it.
 * It then decrypts or encrypts server credentials through a CapitaAuthenticationService and runs
 * offline detection before returning, validating or writing the result. Licensing is checked by
 * looking up getId() in the account's licences, and it gates both the transfer models and
 * getValidatedModel.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.CapitaDuplicateServerNameException;
import com.jalvelio.capita.InvalidCapitaModelConfigurationException;
import com.jalvelio.capita.common.ServerName;
import com.jalvelio.capita.handlers.CapitaConfigurator;
import com.jalvelio.capita.handlers.CapitaInvalidLicenceException;
import com.jalvelio.capita.handlers.CapitaModelIO;
import com.jalvelio.capita.handlers.CapitaModuleFinder;
import com.jalvelio.capita.handlers.CapitaOfflineHandler;
import com.jalvelio.capita.handlers.CapitaTransferModelBuilder;
import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.AccountLicencesFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDatabaseRequestServerModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaSqlServerModel;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.authentication.AuthenticationService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jalvelio.dto.capita.CapitaModule.DISCOVER;
import static com.jalvelio.dto.capita.CapitaModule.FMS;
import static com.jalvelio.dto.capita.CapitaModule.SIMS;
import static com.jalvelio.dto.capita.CapitaTask.AUTHENTICATION;
import static com.jalvelio.dto.capita.CapitaTask.DATABASE_RETRIEVAL;
import static com.jalvelio.dto.capita.CapitaTask.WRITE_JSON;

public class CapitaFeatureService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaFeatureService.class);

    /**
     * All collaborators are set once by the constructor and never reassigned, so this service
     * keeps no mutable state between calls. Every model is reread from disk on each request.
     */
    private final CapitaConfigurator capitaConfigurator;
    private final CapitaModelIO capitaModelIO;
    private final CapitaTransferModelBuilder capitaTransferModelBuilder;
    private final CapitaSqlServerService capitaSqlServerService;
    private final StringResource strRes;
    private final CapitaDiscoveryService capitaDiscoveryService;
    private final CapitaOfflineHandler capitaOfflineHandler;
    private final CapitaModuleFinder capitaModuleFinder;
    private final CapitaValidationService capitaValidationService;
    private final AccountLicencesFactory accountLicencesFactory;
    private final AuthenticationServiceFactory authenticationServiceFactory;

    public CapitaFeatureService(CapitaConfigurator capitaConfigurator,
                                CapitaModelIO capitaModelIO,
                                CapitaTransferModelBuilder capitaTransferModelBuilder,
                                CapitaSqlServerService capitaSqlServerService,
                                StringResource strRes,
                                CapitaDiscoveryService capitaDiscoveryService,
                                CapitaOfflineHandler capitaOfflineHandler,
                                CapitaModuleFinder capitaModuleFinder,
                                CapitaValidationService capitaValidationService,
                                AccountLicencesFactory accountLicencesFactory,
                                AuthenticationServiceFactory authenticationServiceFactory) {
        this.capitaConfigurator = capitaConfigurator;
        this.capitaModelIO = capitaModelIO;
        this.capitaTransferModelBuilder = capitaTransferModelBuilder;
        this.capitaSqlServerService = capitaSqlServerService;
        this.strRes = strRes;
        this.capitaDiscoveryService = capitaDiscoveryService;
        this.capitaOfflineHandler = capitaOfflineHandler;
        this.capitaModuleFinder = capitaModuleFinder;
        this.capitaValidationService = capitaValidationService;
        this.accountLicencesFactory = accountLicencesFactory;
        this.authenticationServiceFactory = authenticationServiceFactory;
    }

    /**
     * The fixed id is what isLicenced looks up in the account's licences. Changing it changes
     * which licence unlocks the licensed paths.
     */
    public int getId() {
        return 77;
    }

    /**
     * Deletion is delegated to CapitaModelIO, and any IOException reaches the caller unchanged.
     */
    public void removeModel() throws IOException {
        capitaModelIO.removeModel();
    }

    /**
     * A new AuthenticationService is created for each call. The returned map can hold an
     * AUTHENTICATION failure, or a WRITE_JSON result if encryption and validation succeeded, along
     * with any entries that the read, discovery and validation steps add.
     */
    public Map<CapitaTask, Response> setModule(CapitaModule capitaModule, CapitaUserModuleModel moduleModel) {
        Map<CapitaTask, Response> tasks = new HashMap<>();

        AuthenticationService authenticationService = authenticationServiceFactory.create();
        setModule(capitaModule, moduleModel, authenticationService, tasks);
        return tasks;
    }

    /**
     * The stored model, or an empty one if none is stored, is copied with only the path replaced
     * and written straight back. No validation runs, and the write result is stored under
     * WRITE_JSON.
     */
    public Map<CapitaTask, Response> setPath(String path) {
        Map<CapitaTask, Response> tasks = new HashMap<>();
        CapitaModel modelDisk = getModelDisk(tasks);
        tasks.put(CapitaTask.WRITE_JSON, capitaModelIO.setModel(CapitaModel.builder(modelDisk).path(path).build()));
        return tasks;
    }

    /**
     * The module's model is built with decrypted credentials and offline detection, and the
     * licence is read again for this call. The built transfer model is always wrapped in a Success
     * under TRANSFER_MODEL, whatever the other tasks recorded.
     */
    public Map<CapitaTask, Response> getTransferModel(CapitaModule capitaModule) {
        Map<CapitaTask, Response> tasks = new HashMap<>();
        CapitaModel modelDisk = getModelDisk(tasks);

        tasks.put(CapitaTask.TRANSFER_MODEL, new Response.Success(capitaTransferModelBuilder.build(isLicenced(), getModule(capitaModule, modelDisk, tasks), capitaModule)));
        return tasks;
    }

    /**
     * The full decrypted model is used, and its issues go to an empty handler, so none reach the
     * caller. When unlicensed, only the modules that the disk model marks as enabled get an
     * unlicensed transfer model. When licensed, all three modules get one. The finder then decides
     * whether the configured model is returned or the Optional is empty.
     */
    public Optional<CapitaModel> getTransferModules() {
        boolean licensed = isLicenced();
        CapitaModel model = CapitaModel.builder(getModel(IssueHandler.empty()))
                .licensed(licensed)
                .build();
        Map<CapitaModule, CapitaTransferModel> transferModules = new HashMap<>();
        if (!licensed) {
            Set<CapitaModule> enabledCapitaModules = getEnabledModules();
            enabledCapitaModules.forEach(module -> {
                // The value that put returns is the previous entry for the module and is not used.
                CapitaTransferModel transferModel = transferModules.put(module, capitaTransferModelBuilder.build(false, model, module));
            });
        } else {
            transferModules.put(SIMS, capitaTransferModelBuilder.build(true, model, SIMS));
            transferModules.put(FMS, capitaTransferModelBuilder.build(true, model, FMS));
            transferModules.put(DISCOVER, capitaTransferModelBuilder.build(true, model, DISCOVER));
        }
        CapitaModel capitaModel = capitaConfigurator.setTransferModules(model, transferModules);

        return capitaModuleFinder.anyModulePresent(capitaModel);
    }

    /**
     * The licence check comes first, so an unlicensed account gets CapitaInvalidLicenceException
     * before anything is read. The enabled modules are taken from the fully decrypted model rather
     * than from a fresh disk read.
     */
    CapitaModel getValidatedModel(IssueHandler issueHandler) {
        if (!isLicenced()) {
            throw new CapitaInvalidLicenceException(strRes.getString("capita.invalid.license"));
        }
        CapitaModel model = getModel(issueHandler);
        capitaValidationService.validateUserSettings(model, getEnabledModules(model));
        return model;
    }

    /**
     * Each call creates its own AuthenticationService from the factory.
     */
    public CapitaModel getModel(IssueHandler issueHandler) {
        return getModel(authenticationServiceFactory.create(), issueHandler);
    }

    /**
     * The three modules are processed in turn: SIMS, then FMS, then DISCOVER. Each step takes the
     * previous step's result, so the decrypted credentials and offline state build up in one
     * model. The task maps given to the read and to discovery are thrown away, so only
     * issueHandler sees problems. A module with no discovered base gets an empty Optional.
     */
    public CapitaModel getModel(AuthenticationService authenticationService, IssueHandler issueHandler) {
        CapitaAuthenticationService capitaAuthenticationService = new CapitaAuthenticationService(authenticationService, strRes);

        CapitaModel modelDisk = getModelDisk(new HashMap<>());
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = capitaDiscoveryService.buildModel(modelDisk, issueHandler, new HashMap<>());
        CapitaModel capitaModelSimsDecrypted = getCapitaModelWithCredentials(SIMS, capitaAuthenticationService, modelDisk, Optional.ofNullable(baseModules.get(SIMS)));
        CapitaModel capitaModelFmsDecrypted = getCapitaModelWithCredentials(FMS, capitaAuthenticationService, capitaModelSimsDecrypted, Optional.ofNullable(baseModules.get(FMS)));
        return getCapitaModelWithCredentials(DISCOVER, capitaAuthenticationService, capitaModelFmsDecrypted, Optional.ofNullable(baseModules.get(DISCOVER)));
    }

    /**
     * If the credentials cannot be obtained, no database listing runs and the set stays empty.
     * DATABASE_RETRIEVAL is still set from detectCustomDatabases using that empty set.
     */
    public Map<CapitaTask, Response> getDatabases(CapitaDatabaseRequestServerModel server) {
        Map<CapitaTask, Response> tasks = new HashMap<>();
        CapitaModule capitaModule = server.getCapitaModule();
        CapitaAuthenticationService capitaAuthenticationService = new CapitaAuthenticationService(authenticationServiceFactory.create(), strRes);
        CapitaModel modelDisk = getModelDisk(tasks);
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = capitaDiscoveryService.buildModel(modelDisk, IssueHandler.empty(), tasks);
        Set<CapitaBaseDatabaseModel> databases = new HashSet<>();
        getDatabasesList(capitaAuthenticationService, modelDisk, capitaModule, baseModules, server, tasks, databases);
        tasks.put(DATABASE_RETRIEVAL, capitaOfflineHandler.detectCustomDatabases(modelDisk, capitaModule, databases, server));
        return tasks;
    }

    /**
     * The duplicate-name check runs before any connection work, so a clash throws and no tasks are
     * returned. The dump path is validated only when one is supplied, and its result goes under
     * DUMP_LOCATION_VALIDATION.
     */
    public Map<CapitaTask, Response> checkServerConnection(CapitaVerifyServerModel server) throws CapitaDuplicateServerNameException, InvalidCapitaModelConfigurationException {
        Map<CapitaTask, Response> tasks = new HashMap<>();
        CapitaModule capitaModule = server.getCapitaModule();
        CapitaAuthenticationService capitaAuthenticationService
                = new CapitaAuthenticationService(authenticationServiceFactory.create(), strRes);

        CapitaModel capitaModel = getModelDisk(tasks);

        detectServerNameDuplication(server, capitaModel);

        server.getDumpPath()
                .ifPresent(path -> {
                    Response response = tasks.put(CapitaTask.DUMP_LOCATION_VALIDATION, capitaValidationService.validatePath(path));
                });

        checkConnection(capitaAuthenticationService, capitaModel, capitaModule, server, tasks);
        return tasks;
    }

    /**
     * Only servers stored under the same module are compared, and a module with no user settings
     * can never clash. For example, if a stored server with id A has the same name as a request
     * with id B, the request throws. The same request sent with id A is skipped and passes.
     */
    private void detectServerNameDuplication(CapitaVerifyServerModel serverToTest, CapitaModel model) {
        Map<CapitaModule, CapitaUserModuleModel> user = model.getUser();
        CapitaModule capitaModule = serverToTest.getCapitaModule();
        if (user.containsKey(capitaModule)) {
            //find if any userServer has the same name
            Set<CapitaUserServerModel> servers = user.get(capitaModule).getServers();
            for (CapitaUserServerModel server : servers) {
                //same server Id is obviously the same thing to avoid duplication you need a different server ID
                if (!Objects.equals(server.getId(), serverToTest.getId())) {
                    if (compareServerName(serverToTest, model, capitaModule, server)) {
                        throw new CapitaDuplicateServerNameException(serverToTest.getServer() + " already configured");
                    }
                }
            }
        }
    }

    /**
     * The stored server's own name is preferred. If it has none, the name of the base server with
     * the same id in the disk model's base for this module is used. If neither exists,
     * InvalidCapitaModelConfigurationException is thrown. Both names are wrapped in ServerName, so
     * ServerName's equality rules decide the match.
     */
    private boolean compareServerName(CapitaVerifyServerModel serverToTest, CapitaModel model, CapitaModule capitaModule, CapitaUserServerModel server) {
        String serverName = server.getServer().orElseGet(() -> Optional.ofNullable(model.getBase().get(capitaModule))
                .flatMap(baseModule -> CapitaUtils.getBaseServerModel(baseModule.getServers(), server.getId())
                        .map(CapitaBaseServerModel::getServer))
                .orElseThrow(() -> {
                    throw new InvalidCapitaModelConfigurationException("No base reference found for " + serverToTest.getServer());
                }));
        return Objects.equals(new ServerName(serverName), new ServerName(serverToTest.getServer()));
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Serialisation is delegated to CapitaModelIO, and an IOException propagates to the caller.
     */
    byte[] toBytes(CapitaModel model) throws IOException {
        return capitaModelIO.toBytes(model);
    }

    /**
     * The model is reread from disk here, and any task entries from that read are discarded.
     */
    Set<CapitaModule> getEnabledModules() {
        CapitaModel modelDisk = getModelDisk(new HashMap<>());
        return getEnabledModules(modelDisk);
    }

    Set<CapitaModule> getEnabledModules(CapitaModel modelDisk) {
        return capitaModuleFinder.findEnabledModules(modelDisk);
    }

    /**
     * A missing stored model becomes a freshly built empty model, so callers always get a model
     * instead of handling an absent value. Read problems can only appear through the tasks map
     * passed in.
     */
    private CapitaModel getModelDisk(Map<CapitaTask, Response> tasks) {
        return capitaModelIO.getModel(tasks)
                .orElse(CapitaModel.builder()
                        .build());
    }

    /**
     * Encryption happens before anything is written. If it fails, the Optional is empty, only the
     * AUTHENTICATION failure is recorded, and the disk is left untouched.
     */
    private void setModule(CapitaModule capitaModule, CapitaUserModuleModel moduleModel, AuthenticationService authenticationService, Map<CapitaTask, Response> tasks) {
        CapitaAuthenticationService capitaAuthenticationService = new CapitaAuthenticationService(authenticationService, strRes);

        CapitaModel modelDisk = getModelDisk(tasks);
        Optional<CapitaUserModuleModel> capitaUserModelWithEncryption = getCapitaModelWithEncryption(
                modelDisk, capitaModule, moduleModel, capitaAuthenticationService, tasks);
        capitaUserModelWithEncryption.ifPresent(userModel -> setModuleToDisk(modelDisk, capitaModule, userModel, tasks));
    }

    /**
     * Discovery runs on the disk model before the module is replaced, so the base reflects the
     * stored settings. Because && short-circuits, directory paths are validated only when the dump
     * paths pass. For example, a bad dump path leaves no directory-validation entries and no
     * WRITE_JSON entry.
     */
    private void setModuleToDisk(CapitaModel modelDisk, CapitaModule capitaModule, CapitaUserModuleModel userModuleModelEncryptedCredentials, Map<CapitaTask, Response> tasks) {
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = capitaDiscoveryService.buildModel(modelDisk, IssueHandler.empty(), tasks);
        CapitaModel capitaModelWithEncryptedCredentials = capitaConfigurator.setModule(modelDisk, capitaModule, userModuleModelEncryptedCredentials);

        CapitaModel capitaModelWithOffline = capitaOfflineHandler.detectOffline(capitaModelWithEncryptedCredentials, capitaModule, Optional.ofNullable(baseModules.get(capitaModule)));
        if (capitaValidationService.validateDumpPaths(capitaModelWithOffline, capitaModule, tasks)
                && capitaValidationService.validateDirPaths(capitaModelWithOffline, capitaModule, tasks)) {
            tasks.put(WRITE_JSON, capitaModelIO.setModel(capitaModelWithOffline));
        }
    }

    /**
     * The given disk model is used as it is, with no reread. Discovery records into tasks, and the
     * module's base is looked up from the discovered map.
     */
    private CapitaModel getModule(CapitaModule capitaModule, AuthenticationService authenticationService, CapitaModel modelDisk, Map<CapitaTask, Response> tasks) {
        CapitaAuthenticationService capitaAuthenticationService = new CapitaAuthenticationService(authenticationService, strRes);

        Map<CapitaModule, CapitaBaseModuleModel> baseModules = capitaDiscoveryService.buildModel(modelDisk, IssueHandler.empty(), tasks);
        return getCapitaModelWithCredentials(capitaModule, capitaAuthenticationService, modelDisk, Optional.ofNullable(baseModules.get(capitaModule)));
    }

    /**
     * Decryption runs only for a module that has user settings. Offline detection runs in both
     * branches, so a module with only base data still has its offline state set against the
     * discovered base.
     */
    private CapitaModel getCapitaModelWithCredentials(CapitaModule capitaModule, CapitaAuthenticationService capitaAuthenticationService, CapitaModel discoveredCapitaModel, Optional<CapitaBaseModuleModel> discoveredBase) {
        //decrypt passwords if the module has user settings
        if (discoveredCapitaModel.getUser().containsKey(capitaModule)) {
            CapitaUserModuleModel userModuleModelDecryptedCredentials = capitaAuthenticationService.decryptionServersCredentials(discoveredCapitaModel, capitaModule);
            CapitaModel capitaModelWithDecryptedCredentials = capitaConfigurator.setModule(discoveredCapitaModel, capitaModule, userModuleModelDecryptedCredentials);
            return capitaOfflineHandler.detectOffline(capitaModelWithDecryptedCredentials, capitaModule, discoveredBase);
        }
        return capitaOfflineHandler.detectOffline(discoveredCapitaModel, capitaModule, discoveredBase);
    }

    /**
     * injectPassword receives the stored disk model together with the new module settings, and its
     * result is then encrypted. Any exception from either step is caught and logged, recorded as
     * an AUTHENTICATION failure, and turned into an empty result.
     */
    private Optional<CapitaUserModuleModel> getCapitaModelWithEncryption(CapitaModel modelDisk, CapitaModule capitaModule, CapitaUserModuleModel moduleModel, CapitaAuthenticationService capitaAuthenticationService, Map<CapitaTask, Response> tasks) {
        try {
            CapitaUserModuleModel userModuleModelInjectedPassword = capitaAuthenticationService.injectPassword(modelDisk, capitaModule, moduleModel);
            return Optional.of(capitaAuthenticationService.encryptServersCredentials(userModuleModelInjectedPassword));
        } catch (Exception ex) {
            String message = strRes.getString("authentication.failed.encrypt");
            LOGGER.error(message, ex);
            tasks.put(AUTHENTICATION, new Response.Failure(message));
            return Optional.empty();
        }
    }

    /**
     * This convenience overload creates a fresh AuthenticationService for the lookup.
     */
    private CapitaModel getModule(CapitaModule capitaModule, CapitaModel modelDisk, Map<CapitaTask, Response> tasks) {
        return getModule(capitaModule, authenticationServiceFactory.create(), modelDisk, tasks);
    }

    /**
     * The name-to-id references are built only after the credentials have been obtained. The
     * listing adds what it finds to the databases set passed in and records into tasks.
     */
    private void getDatabasesList(CapitaAuthenticationService capitaAuthenticationService, CapitaModel modelDisk, CapitaModule capitaModule, Map<CapitaModule, CapitaBaseModuleModel> baseModules, CapitaDatabaseRequestServerModel server, Map<CapitaTask, Response> tasks, Set<CapitaBaseDatabaseModel> databases) {
        Optional<CredentialsModel> credentials = getCredentialsModel(capitaAuthenticationService, modelDisk, capitaModule, server, tasks);
        credentials.ifPresent(creds -> {
            Map<String, UUID> databaseNameReferences = createDatabaseNameReferences(modelDisk, capitaModule, baseModules, server);
            capitaSqlServerService.listDatabases(new ServerName(server.getServer()), creds, tasks, databases, databaseNameReferences);
        });
    }

    /**
     * Databases are collected from the discovered base, then the disk base, then the user
     * settings, all matched by the request's server id. A later put overwrites an earlier one with
     * the same name. For example, a name with id 1 in the discovered base and id 2 in the user
     * settings maps to id 2.
     */
    private Map<String, UUID> createDatabaseNameReferences(CapitaModel capitaModel, CapitaModule capitaModule, Map<CapitaModule, CapitaBaseModuleModel> baseDiscovered, CapitaDatabaseRequestServerModel requestServer) {
        UUID serverId = requestServer.getId();
        Map<String, UUID> referenceMap = new HashMap<>();

        if (baseDiscovered.containsKey(capitaModule)) {
            CapitaUtils.getBaseServerModel(baseDiscovered.get(capitaModule).getServers(), serverId)
                    .ifPresent(server -> {
                        server.getDatabases()
                                .forEach(database -> {
                                    // The earlier id returned by put is discarded, which is what
                                    // lets later sources win.
                                    UUID uuid = referenceMap.put(database.getName(), database.getId());
                                });
                    });
        }

        Map<CapitaModule, CapitaBaseModuleModel> baseDisk = capitaModel.getBase();
        if (baseDisk.containsKey(capitaModule)) {
            CapitaUtils.getBaseServerModel(baseDisk.get(capitaModule).getServers(), serverId)
                    .ifPresent(server -> {
                        server.getDatabases()
                                .forEach(database -> {
                                    UUID uuid = referenceMap.put(database.getName(), database.getId());
                                });
                    });
        }

        Map<CapitaModule, CapitaUserModuleModel> user = capitaModel.getUser();
        if (user.containsKey(capitaModule)) {
            CapitaUtils.getUserServerModel(user.get(capitaModule).getServers(), serverId)
                    .ifPresent(server -> {
                        server.getDatabases()
                                .forEach(database -> {
                                    UUID uuid = referenceMap.put(database.getName(), database.getId());
                                });
                    });
        }

        return referenceMap;
    }

    /**
     * SQL_CONNECTION is recorded only when credentials were obtained. A failed decryption leaves
     * just the AUTHENTICATION failure.
     */
    private void checkConnection(CapitaAuthenticationService capitaAuthenticationService,
                                 CapitaModel capitaModel,
                                 CapitaModule capitaModule,
                                 CapitaVerifyServerModel server,
                                 Map<CapitaTask, Response> tasks) {
        Optional<CredentialsModel> credentials = getCredentialsModel(capitaAuthenticationService, capitaModel, capitaModule, server, tasks);
        credentials.ifPresent(creds -> {
            Response response = tasks.put(CapitaTask.SQL_CONNECTION, capitaSqlServerService.verifyConnection(new ServerName(server.getServer()), creds));
        });
    }

    /**
     * A successful AUTHENTICATION entry is recorded as soon as injectPassword returns, even when
     * the returned credentials Optional is empty. On any exception, the failure message is
     * formatted with the request's server name, recorded and logged, and an empty result is
     * returned.
     */
    private Optional<CredentialsModel> getCredentialsModel(CapitaAuthenticationService capitaAuthenticationService, CapitaModel capitaModel, CapitaModule capitaModule, CapitaSqlServerModel server, Map<CapitaTask, Response> tasks) {
        try {
            AuthenticationModel authenticationModel = capitaAuthenticationService.injectPassword(capitaModel, capitaModule, server);
            tasks.put(AUTHENTICATION, new Response.Success(strRes.getString("authentication.successful.decrypt")));
            return authenticationModel.getCredentials();
        } catch (Exception ex) {
            String message = MessageFormat.format(strRes.getString("capita.authentication.failed.decrypt.0"), server.getServer());
            tasks.put(AUTHENTICATION, new Response.Failure(message));
            LOGGER.error(message, ex);
            return Optional.empty();
        }
    }

    /**
     * The account licences are fetched afresh on every call, so a licence change is seen by the
     * next request.
     */
    private boolean isLicenced() {
        return accountLicencesFactory.getAccountLicences().contains(getId());
    }

}
