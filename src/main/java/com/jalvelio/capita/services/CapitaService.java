/*
 * Provides the Capita feature to a backup run in two ways: as a dump service that dumps each
 * enabled module's databases, and as a file selection service that adds each enabled module's
 * directories to the backup and size selections. Both paths first fetch the validated model from
 * CapitaFeatureService and then loop over its enabled modules. During a dump, one per-module
 * CapitaDumpingService per module writes into result sets that all modules share; these are handed
 * to CapitaDump along with a merged model stored as meta data. Tool and directory paths are
 * checked through the file service, and a bad path is reported to the issue handler and logged
 * instead of being thrown.
 */
package com.jalvelio.capita.services;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.handlers.CapitaDumpingServiceFactory;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.dump.DumpNode;
import com.jalvelio.common.dump.IncludeDumpEntryVisitor;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * CapitaService is responsible for creating a Dump held directly outside of the Backup Feature tree (selections).
 * CapitaService is responsible for selected paths for Backup.
 * CapitaService is responsible for selected paths for Size.
 *
 * @see DumpService
 * @see CapitaDumpingService
 * @see Dump
 * @see FileSelectionService
 * @see com.jalvelio.common.file.FileSelectionEditorService
 * @see StorageSystem
 */
@Order(2)
public class CapitaService implements DumpService, IdentifiableFeature, FileSelectionService {

    private final Logger LOGGER = LoggerFactory.getLogger(CapitaService.class);

    private final CapitaFeatureService capitaFeatureService;
    private final FileService fileService;
    private final ThreadControl threadControl;
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final CapitaDumpingServiceFactory capitaDumpingServiceFactory;

    public CapitaService(CapitaFeatureService capitaFeatureService, FileService fileService, ThreadControl threadControl,
                         StringResource strRes, TreePathFactory treePathFactory, CapitaDumpingServiceFactory capitaDumpingServiceFactory) {
        this.capitaFeatureService = capitaFeatureService;
        this.fileService = fileService;
        this.threadControl = threadControl;
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.capitaDumpingServiceFactory = capitaDumpingServiceFactory;
    }

    public boolean isSupported() {
        return capitaFeatureService.isSupported();
    }

    /**
     * @param store the setting store
     * @return true if any Capita module is enabled.
     * @see CapitaModule
     */
    @Override
    public boolean isEnabled(SettingStore store) {
        // The store is ignored; the answer comes only from the set of enabled modules that
        // CapitaFeatureService currently reports.
        return isEnabled();
    }

    /**
     * @return true if any Capita module is enabled.
     * @see CapitaModule
     */
    boolean isEnabled() {
        return !capitaFeatureService.getEnabledModules().isEmpty();
    }

    /**
     * @return true if !{@linkplain #isSupported() supported} or not {@linkplain #isEnabled(SettingStore) enabled}
     */
    @Override
    public boolean isEmpty(SettingStore store) {
        // Empty when the feature is unsupported, or when it is supported but no module is enabled.
        return !isSupported() || !isEnabled(store);
    }

    /**
     * @return the feature id.
     */
    public int getId() {
        return capitaFeatureService.getId();
    }

    /**
     * @return tool internal name.
     */
    public String getInternalName() {
        return "CAPITA";
    }

    @Override
    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        // Reports ready without any checks; a missing tool or directory only shows up later,
        // during dump or snap, as an issue passed to the handler.
        return true;
    }

    public String status(StringResource strRes) {
        return strRes.getString("capita.dump.status");
    }

    /**
     * Dumps the databases of every enabled module and adds the resulting model to the meta data items.
     *
     * @return the created Dump.
     */
    @Override
    public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem,
                     CancellationToken cancellationToken, IssueHandler issueHandler, Set<MetaDataItem> metaDataItemSet,
                     BackupDate currentBackupDate, Optional<BackupDate> lastBackupDate) {
        // Problems found while validating the model are reported to the caller's issue handler
        // before any module is dumped.
        CapitaModel model = capitaFeatureService.getValidatedModel(issueHandler);
        // Maps each enabled module to the base model its dump returns; addMetaData later lays
        // these entries over the model's own base entries.
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = new HashMap<>();
        // These three sets are shared by every module's dumping service, so CapitaDump receives
        // the combined successes, failures and dump locations of all modules.
        Set<DumpEntry> successfulDumpFilePaths = new HashSet<>();
        Set<DumpEntry> failedDumpFilePaths = new HashSet<>();
        Set<TreePath> dumpLocations = new HashSet<>();

        Set<CapitaModule> enabledCapitaModules = capitaFeatureService.getEnabledModules(model);
        enabledCapitaModules.forEach(module -> {
            CapitaBaseModuleModel model1 = baseModules.put(module, dumpModule(model, module, cancellationToken, successfulDumpFilePaths,
                    failedDumpFilePaths, dumpLocations, currentBackupDate, issueHandler));
        });
        // Meta data is added before the dump object is built, so the caller's set already holds
        // the merged model when dump returns.
        addMetaData(model, baseModules, metaDataItemSet);
        return new CapitaDump(successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, currentBackupDate, lastBackupDate,
                new FileServices(fileService, threadControl), cancellationToken, strRes, storageSystem, issueHandler);
    }

    private CapitaBaseModuleModel dumpModule(CapitaModel model, CapitaModule capitaModule, CancellationToken cancellationToken,
                                             Set<DumpEntry> successfulDumpFilePaths, Set<DumpEntry> failedDumpFilePaths,
                                             Set<TreePath> dumpLocations, BackupDate currentBackupDate, IssueHandler issueHandler) {
        // Both checks throw IllegalStateException, so an enabled module that lacks a base or user
        // entry aborts the whole dump, not just that module.
        Preconditions.checkState(model.getBase().containsKey(capitaModule), "base not present");
        Preconditions.checkState(model.getUser().containsKey(capitaModule), "user not present");
        CapitaBaseModuleModel baseModuleModel = model.getBase().get(capitaModule);
        CapitaUserModuleModel userModuleModel = model.getUser().get(capitaModule);
        // The tool may be empty here; it is still passed to the factory, and the dumping service
        // decides what to do without it.
        Optional<Path> tool = getToolPath(capitaModule, baseModuleModel, userModuleModel, issueHandler);

        CapitaDumpingService capitaDumpingService = capitaDumpingServiceFactory.create(capitaModule, cancellationToken, tool,
                currentBackupDate, successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, issueHandler);
        return capitaDumpingService.dumpDatabases(baseModuleModel, userModuleModel);
    }

    private Optional<Path> getToolPath(CapitaModule capitaModule, CapitaBaseModuleModel baseModuleModel, CapitaUserModuleModel userModuleModel, IssueHandler issueHandler) {
        // A user-configured tool path takes precedence; the base path is tried only if the user
        // path is absent or fails toolPathPresent. Each failed candidate raises its own issue, so
        // a bad user path followed by a good base path still leaves one error on the handler.
        Optional<Path> toolPath = userModuleModel.getToolPath().flatMap(path -> toolPathPresent(capitaModule, path, issueHandler));
        if (!toolPath.isPresent()) {
            toolPath = baseModuleModel.getToolPath().flatMap(path -> toolPathPresent(capitaModule, path, issueHandler));
        }
        // Reached only when neither candidate passed, which adds a general tool-not-found error on
        // top of any per-path errors already raised.
        if (!toolPath.isPresent()) {
            Issue issue = Issue.error("capita.0.tool.not.found", capitaModule.getLogMsg(), capitaModule.getToolName());
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }
        return toolPath;
    }

    private Optional<Path> toolPathPresent(CapitaModule capitaModule, String path, IssueHandler issueHandler) {
        Path toolPath = Paths.get(path);
        // The path must both exist and be absolute; a relative path is rejected even if it
        // resolves to an existing file from the working directory.
        if (fileService.exists(toolPath) && toolPath.isAbsolute()) {
            LOGGER.info(MessageFormat.format(strRes.getString("capita.0.tool.1.found.2"), capitaModule.getLogMsg(),
                    capitaModule.getToolName(), path));
            return Optional.of(toolPath);
        }
        Issue issue = Issue.error("capita.0.tool.1.not.found.2", capitaModule.getLogMsg(), capitaModule.getToolName(), path);
        issueHandler.handle(issue);
        LOGGER.error(issue.format(strRes));
        return Optional.empty();
    }

    private void addMetaData(CapitaModel model, Map<CapitaModule, CapitaBaseModuleModel> baseModules, Set<MetaDataItem> metaDataItemSet) {
        // Starts from a copy of every base entry in the model and then overwrites it with the
        // dumped results. For example, if the base holds modules A and B and only A is enabled,
        // the stored model has A's dumped entry and B's original entry.
        HashMap<CapitaModule, CapitaBaseModuleModel> diskModules = Maps.newHashMap(model.getBase());
        diskModules.putAll(baseModules);
        CapitaModel metaModel = CapitaModel.builder(model).base(diskModules).build();
        try {
            // The merged model is stored under the tree path "CapitaModel.json" in the serialised
            // form that CapitaFeatureService.toBytes produces.
            metaDataItemSet.add(new MetaDataItem(treePathFactory.create("CapitaModel.json"), capitaFeatureService.toBytes(metaModel)));
        } catch (IOException ex) {
            // A serialisation failure only logs a warning; the dump goes on and returns normally,
            // just without this meta data item.
            LOGGER.warn(strRes.getString("meta data not added"));
        }
    }

    /**
     * @return the local/UNC paths to be backed up.
     * @see FileSelectionEditorService
     */
    @Override
    public Optional<FileSelectionEditorService> snapForBackup(StorageSystem storageSystem) {
        // Backup and size use the same selection, so both measure exactly the paths that a backup
        // would include.
        return snap(storageSystem);
    }

    /**
     * @return the local/UNC paths to be sized.
     * @see #snapForBackup(StorageSystem)
     */
    @Override
    public Optional<FileSelectionEditorService> snapForSize(StorageSystem storageSystem) {
        return snap(storageSystem);
    }

    private Optional<FileSelectionEditorService> snap(StorageSystem storageSystem) {
        // The enabled check runs when snap is called, but the model is fetched again each time the
        // editor service runs, so the selection reflects the model as it stands at that point.
        // Issues go to IssueHandler.empty() rather than to a caller's handler; errors are still
        // written to the log.
        return isEnabled() ? Optional.of((FileSelectionEditorService) (volumes, liveModel, fileRedirectTracker) -> {
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            CapitaModel model = capitaFeatureService.getValidatedModel(IssueHandler.empty());

            Set<CapitaModule> enabledCapitaModules = capitaFeatureService.getEnabledModules(model);
            Set<DumpEntry> directories = new HashSet<>();
            enabledCapitaModules.forEach(module -> directories.addAll(getDirectoriesToInclude(module,
                    model.getBase().get(module), model.getUser().get(module), IssueHandler.empty(), storageSystem)));
            IncludeDumpEntryVisitor visitor = new IncludeDumpEntryVisitor(storageSystem,
                    editor.getLayerEditor(Authority.PrimaryFeature), IssueHandler.empty());
            // Each entry is included through the visitor into the PrimaryFeature layer of the
            // editor, then returned as a LOCAL_FILES selection.
            directories.forEach(dir -> dir.accept(visitor));
            return new FeatureFileSelections(FeatureType.LOCAL_FILES, editor);
        }) : Optional.empty();
    }

    private Set<DumpEntry> getDirectoriesToInclude(CapitaModule capitaModule, CapitaBaseModuleModel baseModuleModel, CapitaUserModuleModel userModuleModel,
                                                   IssueHandler issueHandler, StorageSystem storageSystem) {
        Set<DumpEntry> dirs = new HashSet<>();
        // Iterates over the user's directories and looks up the base directory with the same id,
        // which supplies the default path when the user gave none.
        userModuleModel.getDirectories().forEach((k, v) -> includeDir(capitaModule, k, baseModuleModel.getDirectories().get(k), v, issueHandler, storageSystem)
                .ifPresent(path -> dirs.add(new DumpNode(path))));
        // Server dump paths are added whether or not any directory was selected, and unlike
        // directories they are not checked for existence.
        addServerDumpPaths(userModuleModel, issueHandler, storageSystem, dirs);
        return dirs;
    }

    private void addServerDumpPaths(CapitaUserModuleModel userModuleModel, IssueHandler issueHandler, StorageSystem storageSystem, Set<DumpEntry> dirs) {
        userModuleModel.getServers().forEach(server -> server.getDumpPath().ifPresent(backupToPath -> {
            TreePath path = treePathFactory.parse(backupToPath);
            // For a network path, the root name is registered as a network volume on the storage
            // system before the node is added, so the storage system knows that share.
            if (NetworkPath.isNetworkPath(path)) {
                storageSystem.addNetworkVolume(path.getRoot().getName(), issueHandler);
            }
            dirs.add(new DumpNode(path));
        }));
    }

    private Optional<TreePath> includeDir(CapitaModule capitaModule, CapitaDirectoryId directoryId, CapitaBaseDirectoryModel capitaBaseDirectoryModel,
                                          CapitaUserDirectoryModel userDirectoryModel, IssueHandler issueHandler, StorageSystem storageSystem) {
        // Only directories the user selected are included; an unselected one yields empty and adds
        // nothing to the set.
        if (userDirectoryModel.isSelected()) {
            // The user's own path overrides the base default, for example a selected directory
            // with no user path falls back to the base path.
            String pathDir = userDirectoryModel.getPath().orElse(capitaBaseDirectoryModel.getPath());
            Optional<TreePath> treePath = getDirTreePath(capitaModule, directoryId, issueHandler, pathDir);
            treePath.ifPresent(td -> addNetworkVolume(storageSystem, td, issueHandler));
            return treePath;
        }
        return Optional.empty();
    }

    private void addNetworkVolume(StorageSystem storageSystem, TreePath path, IssueHandler issueHandler) {
        if (NetworkPath.isNetworkPath(path)) {
            storageSystem.addNetworkVolume(path.getRoot().getName(), issueHandler);
        }
    }

    private Optional<TreePath> getDirTreePath(CapitaModule capitaModule, CapitaDirectoryId directoryId, IssueHandler issueHandler, String pathDir) {
        // A directory that does not exist is reported and left out instead of failing the
        // selection; existing ones are logged and parsed into a tree path.
        if (!fileService.exists(Paths.get(pathDir))) {
            Issue issue = Issue.error("capita.0.1.invalid.directory.path.2", capitaModule.getLogMsg(),
                    directoryId.getLogMsg(), pathDir);
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
            return Optional.empty();
        }
        LOGGER.info(MessageFormat.format(strRes.getString("capita.0.including.1.dir"), capitaModule.getLogMsg(), pathDir));
        return Optional.of(treePathFactory.parse(pathDir));
    }
}
