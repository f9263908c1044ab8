/*
 * Holds the state of one Capita module's configuration view and makes its REST calls. Data fetched
 * by loadModel or reloadData goes into userModel and baseModel. readSimsDataConfiguration then
 * copies directory paths and selections into private fields, firing one property change per value
 * so registered panels can update. Panels write edits back through the setters.
 * saveSimsConfiguration validates those fields, posts a full user module model, and on success
 * reloads and rereads. Server edits rebuild the server set from userModel before posting, and the
 * database-selection and server-config controllers it creates share this instance.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("PMD.GodClass")
public class CapitaViewController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaViewController.class);

    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final AsyncRequestService requestService;
    /**
     * The source of every event is this controller. Listeners get events on whatever thread fires
     * them.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * checkUiThread guards methods that start requests. checkBackgroundThread guards the blocking
     * REST calls.
     */
    private final UiPreconditions uiPreconditions = new UiPreconditions();

    private final CapitaModule capitaModule;
    private final EventBus eventBus;

    /**
     * Directory ids marked as selected in the user model. This stays null until a user model with
     * directories has been read.
     */
    private List<CapitaDirectoryId> backedUpCategories;
    private String sharedPath;
    private String dmsPath;
    private boolean sharedPathSelected;
    private boolean dmsPathSelected;

    /**
     * Replaced by setModel and reloadData. Either one is null when the server response has no user
     * part or no base part.
     */
    CapitaUserModuleModel userModel;
    CapitaBaseModuleModel baseModel;

    CapitaViewController(StringResource strRes,
                         CapitaModule capitaModule,
                         EventBus eventBus,
                         AsyncRequestService requestService,
                         RestTemplate restTemplate,
                         RestEndPoint restEndPoint) {
        this.strRes = strRes;
        this.capitaModule = capitaModule;
        this.eventBus = eventBus;
        this.requestService = requestService;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    /**
     * Replaces both models and announces the licence state, then pushes the values out. When the
     * new model has no user or base part, the fields that part would have set keep their old
     * values.
     */
    void setModel(CapitaTransferModel capitaModel) {
        userModel = capitaModel.getUser();
        baseModel = capitaModel.getBase();
        setLicenced(capitaModel.isLicenced());
        readModel();
    }

    /**
     * Only selected directories are checked. Worked case: both selected, shared path "  " and DMS
     * path null. That gives two messages joined by the line separator, thrown as one
     * ValidationException.
     */
    private void validateSimsConfiguration() throws ValidationException {

        StringBuilder validationMsgs = new StringBuilder();
        if (sharedPathSelected && (sharedPath == null || sharedPath.trim().length() < 1)) {
            validationMsgs.append(strRes.getString("capita.validation.shared.dir.required"));
        }

        if (dmsPathSelected && (dmsPath == null || dmsPath.trim().length() < 1)) {
            if (validationMsgs.length() > 0) {
                validationMsgs.append(System.lineSeparator());
            }
            validationMsgs.append(strRes.getString("capita.validation.dms.dir.required"));
        }

        if (validationMsgs.length() > 0) {
            throw new ValidationException(validationMsgs.toString());
        }
    }

    /**
     * The saving property goes true before validation. If validation throws, the exception goes to
     * the caller and no request is made.
     */
    void saveSimsConfiguration() throws ValidationException {

        firePropertyChange(CapitaUI.PROP_SAVE_SIMS_CONFIGURATION, false, true);

        validateSimsConfiguration();

        requestService.doRequestForObject(() -> {
            // Both directory entries are always sent, each with its flag and its path. The path is
            // empty when the field is null.
            Map<CapitaDirectoryId, CapitaUserDirectoryModel> userSelection = ImmutableMap.of(
                    CapitaDirectoryId.SHARED,
                    new CapitaUserDirectoryModel(sharedPathSelected, Optional.ofNullable(sharedPath)),
                    CapitaDirectoryId.DMS,
                    new CapitaUserDirectoryModel(dmsPathSelected, Optional.ofNullable(dmsPath)));
            return saveDirectoryConfiguration(userSelection);
        }, this::saveConfigurationFinished, (error) -> {
            LOGGER.error(strRes.getString("capita.save.failed"), error);
            saveConfigurationFinished(false);
        });
    }

    /**
     * On success, a reload is started and the fields are reread once it arrives. On failure, the
     * error property fires. In both cases the saving flag drops to false at once, before any
     * reload finishes.
     */
    private void saveConfigurationFinished(boolean success) {
        if (success) {
            reloadData(c -> updateConfiguration());
        } else {
            firePropertyChange(CapitaUI.PROP_SAVE_SIMS_CONFIG_ERR, true, false);
        }
        firePropertyChange(CapitaUI.PROP_SAVE_SIMS_CONFIGURATION, true, false);
    }

    private void updateConfiguration() {
        readSimsDataConfiguration();
        firePropertyChange(CapitaUI.PROP_SHOW_SIMS_BACKUP_CONFIG, true, false);
    }

    /**
     * Unsaved edits are overwritten by rereading the current models. This happens only for parts
     * that are non-null, or for a user model that has directories.
     */
    void cancelSimsConfiguration() {
        readSimsDataConfiguration();
        firePropertyChange(CapitaUI.PROP_SHOW_SIMS_BACKUP_CONFIG, true, false);
    }

    private void readModel() {
        readSimsDataConfiguration();
        readServerConfiguration();
    }

    /**
     * RELOAD fires first, then one ADD_SERVER per server with a null old value. Nothing fires when
     * there is no user model.
     */
    void readServerConfiguration() {
        if (userModel != null) {
            Set<CapitaUserServerModel> servers = userModel.getServers();
            firePropertyChange(CapitaUI.PROP_RELOAD, false, true);
            servers.forEach(model -> firePropertyChange(CapitaUI.PROP_SIMS_ADD_SERVER, null, model));
        }
    }

    void removeCapitaConfiguration() {
        // Must start on the UI thread. The event is posted only when doCommand reports success;
        // otherwise the failure is only logged.
        uiPreconditions.checkUiThread();

        requestService.doCommand(() -> restTemplate.delete(restEndPoint.getBaseUri() + "/capita"),
                success -> {
                    if (success) {
                        eventBus.post(new RemoveCapitaConfigEvent());
                    } else {
                        LOGGER.error(strRes.getString("capita.remove.failed"));
                    }

                });
    }


    CapitaModule getCapitaModule() {
        return capitaModule;
    }

    /**
     * Existing tool path and servers are carried over so that saving directories does not drop
     * them. Without a user model, only the directories are sent.
     */
    private boolean saveDirectoryConfiguration(Map<CapitaDirectoryId, CapitaUserDirectoryModel> userSelection) {
        CapitaUserModuleModel.Builder builder = CapitaUserModuleModel.builder();
        builder.directories(userSelection);
        if (userModel != null) {
            userModel.getToolPath().ifPresent(builder::toolPath);
            builder.servers(userModel.getServers());
        }
        return postData(builder.build());
    }

    /**
     * Servers are indexed by id, oldModel's id is removed, then newModel is added only if it has a
     * server name. Worked case: servers {a, b}, old a, named a' gives {a', b}, while an unnamed a'
     * gives {b}. Duplicate ids in the user model make toMap throw IllegalStateException.
     */
    boolean saveServerConfiguration(CapitaUserServerModel oldModel, CapitaUserServerModel newModel) {
        Map<UUID, CapitaUserServerModel> newServers = new HashMap<>();
        if (userModel != null) {
            newServers.putAll(userModel.getServers().stream().collect(Collectors.toMap(CapitaUserServerModel::getId, Function.identity())));
        }
        if (oldModel != null) {
            newServers.remove(oldModel.getId());
        }

        newModel.getServer().ifPresent(newServerName -> newServers.put(newModel.getId(), newModel));

        CapitaUserModuleModel.Builder builder = CapitaUserModuleModel.builder();
        if (userModel != null) {
            builder.directories(userModel.getDirectories());
            userModel.getToolPath().ifPresent(builder::toolPath);
        }
        builder.servers(Sets.newHashSet(newServers.values()));
        return postData(builder.build());
    }

    /**
     * Needs a non-null userModel, and must run off the UI thread because postData checks the
     * thread. Removal depends on how the server model defines equals.
     */
    void removeServer(CapitaUserServerModel model) {
        Set<CapitaUserServerModel> newServers = new HashSet<>(userModel.getServers());
        newServers.remove(model);
        CapitaUserModuleModel.Builder builder = CapitaUserModuleModel.builder();
        builder.directories(userModel.getDirectories());
        userModel.getToolPath().ifPresent(builder::toolPath);
        builder.servers(newServers);

        postData(builder.build());
    }

    // -------------------------- requests  --------------------------

    private CapitaTransferModel loadData() {
        // A blocking GET for this controller's module, so it is allowed only on a background
        // thread.
        LOGGER.debug("Querying capita data model");
        uiPreconditions.checkBackgroundThread();

        return restTemplate.getForObject(restEndPoint.getBaseUri() + "/capita/modules/{capitaModule}",
                CapitaTransferModel.class,
                capitaModule);
    }

    void loadModel() {
        loadModel(m -> {
            // RELOAD fires before setModel, so listeners get the reload signal ahead of the
            // refilled values.
            firePropertyChange(CapitaUI.PROP_RELOAD, false, true);
            setModel(m);
        });
    }

    public void loadModel(Consumer<CapitaTransferModel> dataHandler) {
        // Must start on the UI thread. On error the handler is not called and the failure is only
        // logged.
        uiPreconditions.checkUiThread();
        requestService.doRequestForObject(this::loadData,
                dataHandler,
                (err) -> LOGGER.error(strRes.getString("capita.data.retrieve.failed"), err));
    }

    void reloadData(Consumer<CapitaTransferModel> successHandler) {
        uiPreconditions.checkUiThread();
        // Unlike loadModel, this stores the models without firing RELOAD or reading them into
        // fields. That is left to successHandler.
        requestService.doRequestForObject(this::loadData,
                (data) -> {
                    userModel = data.getUser();
                    baseModel = data.getBase();
                    successHandler.accept(data);
                },
                (err) -> LOGGER.error(strRes.getString("capita.data.retrieve.failed"), err));
    }


    HttpStatus testServerConnection(CapitaVerifyServerModel testModel) {
        LOGGER.debug("Testing server connection");
        // Runs on a background thread. A 4xx client error becomes its status instead of an
        // exception. Other failures go to the caller.
        uiPreconditions.checkBackgroundThread();
        try {
            return restTemplate.postForObject(restEndPoint.getBaseUri() + "/capita/server/test", testModel,
                    HttpStatus.class);
        } catch (HttpClientErrorException e) {
            LOGGER.error(strRes.getString("capita.data.retrieve.failed"), e);
            return HttpStatus.valueOf(e.getStatusCode().value());
        }
    }


    @SuppressWarnings("PMD.LawOfDemeter")
    private boolean postData(CapitaUserModuleModel model) {
        LOGGER.debug("Saving capitaModule data");
        uiPreconditions.checkBackgroundThread();

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(restEndPoint.getBaseUri() + "/capita/modules/{capitaModule}", model,
                    Map.class,
                    capitaModule);

            return response.getStatusCode() == HttpStatus.OK;
        } catch (Exception e) {
            LOGGER.error(strRes.getString("capita.save.failed"), e);
            return false;
        }
    }

    // -------------------------- OTHER METHODS --------------------------

    void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * PropertyChangeSupport skips events whose old and new values are equal and non-null. A
     * repeated path fires once, while a null old value always fires.
     */
    void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * With the flag false, the setters change only the field.
     */
    private void fireChange(boolean fireChange, String propertyName, Object oldValue, Object newValue) {
        if (fireChange) {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    void setLicenced(boolean licenced) {
        // The old value is null, so every call fires, even when the state repeats.
        firePropertyChange(CapitaUI.PROP_HAS_LICENCE, null, licenced);
    }

    /**
     * Each call creates a new controller bound to this one.
     */
    DatabaseSelectionController createDatabaseSelectionController() {
        return new DatabaseSelectionController(requestService, this);
    }

    ServerConfigController createServerConfigController() {
        return new ServerConfigController(strRes, requestService, this);
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    void readSimsDataConfiguration() {
        if (baseModel != null) {
            // base model is available
            addBaseModelValues();
        }

        if (userModel != null && !userModel.getDirectories().isEmpty()) {
            addUsermodelValues();
        }
    }

    @SuppressWarnings("PMD.LawOfDemeter")
    private void addBaseModelValues() {
        // prefill from base model
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> simsBaseDirectories = baseModel.getDirectories();
        for (Map.Entry<CapitaDirectoryId, CapitaBaseDirectoryModel> entry : simsBaseDirectories.entrySet()) {
            // Any directory id other than SHARED or DMS throws IllegalArgumentException.
            switch (entry.getKey()) {
                case SHARED:
                    setSimsSharedPath(entry.getValue().getPath(), true);
                    break;
                case DMS:
                    setDmsPath(entry.getValue().getPath(), true);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown directoryId " + entry.getKey());
            }
        }
    }

    @SuppressWarnings("PMD.LawOfDemeter")
    private void addUsermodelValues() {
        // user model is available
        Map<CapitaDirectoryId, CapitaUserDirectoryModel> dirs = userModel.getDirectories();
        // The list follows the iteration order of the user model's map.
        List<CapitaDirectoryId> backupDirs = new ArrayList<>();
        for (Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> entry : dirs.entrySet()) {
            if (entry.getValue().isSelected()) {
                backupDirs.add(entry.getKey());
            }
        }

        // A list equal to the previous one fires no event, because the old and new values are
        // compared with equals.
        setBackedUpCategories(backupDirs);

        // and user selection from user model
        Map<CapitaDirectoryId, CapitaUserDirectoryModel> simsUserDirectories = userModel.getDirectories();
        for (Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> entry : simsUserDirectories.entrySet()) {
            setUserDefinedPath(entry);
        }
    }

    @SuppressWarnings("PMD.LawOfDemeter")
    private void setUserDefinedPath(Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> entry) {
        Optional<String> path = entry.getValue().getPath();
        boolean selected = entry.getValue().isSelected();
        switch (entry.getKey()) {
            case SHARED:
                updateSharedPath(path, selected);
                break;
            case DMS:
                updateDmsPath(path, selected);
                break;
            default:
                throw new IllegalArgumentException("Unknown CapitaDirectoryId " + entry.getKey());
        }
    }

    private void updateDmsPath(Optional<String> path, boolean selected) {
        // The flag is always set. An absent path keeps the current value, which may come from the
        // base model.
        setDmsPathSelected(selected, true);
        path.ifPresent(pathDir -> setDmsPath(pathDir, true));
    }

    private void updateSharedPath(Optional<String> path, boolean selected) {
        setSharedPathSelected(selected, true);
        path.ifPresent(pathDir -> setSimsSharedPath(pathDir, true));
    }

    private void setBackedUpCategories(List<CapitaDirectoryId> backedUpCategories) {
        List<CapitaDirectoryId> old = this.backedUpCategories;
        this.backedUpCategories = backedUpCategories;
        firePropertyChange(CapitaUI.PROP_SIMS_BACKUP_CATEGORIES, old, backedUpCategories);
    }

    void setSimsSharedPath(String simsSharedPath, boolean fireChange) {
        // The field changes whatever the flag is. Notification needs the flag and a value
        // different from the old one.
        String old = this.sharedPath;
        this.sharedPath = simsSharedPath;
        fireChange(fireChange, CapitaUI.PROP_SIMS_SHARED_PATH, old, simsSharedPath);
    }

    void setDmsPath(String dmsPath, boolean fireChange) {
        String old = this.dmsPath;
        this.dmsPath = dmsPath;
        fireChange(fireChange, CapitaUI.PROP_SIMS_DMS_PATH, old, dmsPath);
    }

    void setSharedPathSelected(Boolean sharedPathSelected, boolean fireChange) {
        Boolean old = this.sharedPathSelected;
        this.sharedPathSelected = sharedPathSelected;
        fireChange(fireChange, CapitaUI.PROP_SIMS_SHARED_PATH_SELECTED, old, sharedPathSelected);
    }

    void setDmsPathSelected(Boolean dmsPathSelected, boolean fireChange) {
        boolean old = this.dmsPathSelected;
        this.dmsPathSelected = dmsPathSelected;
        fireChange(fireChange, CapitaUI.PROP_SIMS_DMS_PATH_SELECTED, old, dmsPathSelected);
    }

    void discardChanges() {
        // Only signals listeners. The fields and models are not touched.
        firePropertyChange(CapitaUI.DISCARD, false, true);
    }

    Set<CapitaBaseDatabaseModel> loadDatabases(CapitaVerifyServerModel serverModel) {
        try {
            String base = restEndPoint.getBaseUri();
            // Any failure, including a null response body, is logged and gives an empty set.
            // Otherwise the set is immutable and duplicate databases collapse into one.
            CapitaBaseDatabaseModel[] capitaBaseDatabaseModels = restTemplate.postForObject(base + "/capita/server/databases", serverModel, CapitaBaseDatabaseModel[].class);
            return ImmutableSet.copyOf(capitaBaseDatabaseModels);
        } catch (Exception e) {
            LOGGER.error(strRes.getString("capita.data.retrieve.failed"), e);
        }
        return Collections.emptySet();
    }
}
