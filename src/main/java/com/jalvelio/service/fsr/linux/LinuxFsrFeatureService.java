/*
 * Serves one model for this feature, reached through a cached FsrModelEditor that is built from
 * the configPath value, to the selection, dump and metadata parts of the application. Support is
 * decided from a beta flag plus a memoized pass over the prerequisites, while enablement is read
 * from the model of a setting store. When enabled, createConfigurators hands out one configurator
 * that includes "/" on the TertiaryFeature layer and then runs every exclusion rule over every
 * volume. Model state leaves through createTransferModel and metaData, and comes back through
 * setTransferModel and restoreMetaData; restoreMetaData also resets the editor cache.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.utils.EntityCacheProvider;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.NoImplDump;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.common.FsrMetaLookup;
import com.jalvelio.service.fsr.common.FsrModel;
import com.jalvelio.service.fsr.common.FsrModelEditor;
import com.jalvelio.service.fsr.common.FsrModelEditorFactory;
import com.jalvelio.service.fsr.common.FsrModelIO;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.talrotro.meta.MetaDataUtils;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LinuxFsrFeatureService implements FsrFeature, IdentifiableFeature, DumpService, SystemSelectionModelConfiguratorFactory, MetaDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxFsrFeatureService.class);
    /**
     * Gives out the editor built by a factory call on the configPath value; restoreMetaData resets
     * this cache after replacing the stored model.
     */
    private final EntityCacheProvider<FsrModelEditor> modelEditorProvider;
    private final FsrModelIO modelIO;
    private final StringResource strRes;
    private final FsrMetaLookup metaLookup;
    private final MetaDataUtils metaDataUtils;
    private final TreePathFactory treePathFactory;
    private final SettingStoreProvider settingStoreProvider;
    private final LinuxFsbDumpMetaDataSupplier linuxFsbDumpMetaDataSupplier;
    private final LinuxFsbSelectionExclusionRule.Factory selectionExclusionRulesFactory;
    /**
     * Memoized with Guava, so the prerequisites are evaluated at most once per instance, and a
     * result of false is not rechecked later.
     */
    private final Supplier<Boolean> fsbSupported;

    @Autowired
    LinuxFsrFeatureService(StringResource strRes, FsrModelEditorFactory fsrModelEditorFactory, FsrModelIO modelIO, ConfigPath configPath, FsrMetaLookup metaLookup, MetaDataUtils metaDataUtils, TreePathFactory treePathFactory, SettingStoreProvider settingStoreProvider, LinuxFsbDumpMetaDataSupplier linuxFsbDumpMetaDataSupplier, List<LinuxFsbSupportPrerequisite> fsbPrerequisites, LinuxFsbSelectionExclusionRule.Factory selectionExclusionRulesFactory) {
        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.metaDataUtils = metaDataUtils;
        this.treePathFactory = treePathFactory;
        this.settingStoreProvider = settingStoreProvider;
        this.linuxFsbDumpMetaDataSupplier = linuxFsbDumpMetaDataSupplier;
        this.selectionExclusionRulesFactory = selectionExclusionRulesFactory;
        this.modelEditorProvider = new EntityCacheProvider(() -> {
            return fsrModelEditorFactory.create(configPath.get());
        });
        this.modelIO = modelIO;
        this.fsbSupported = Suppliers.memoize(() -> {
            // allMatch stops at the first failing prerequisite, so the prerequisites after it are
            // neither checked nor logged.
            return fsbPrerequisites.stream().allMatch(this::checkPrerequisite);
        });
    }

    /**
     * Turns any exception from check() into false and logs it at info level with the
     * prerequisite's description, so one failing prerequisite cannot abort the memoized
     * evaluation.
     */
    private boolean checkPrerequisite(LinuxFsbSupportPrerequisite prerequisite) {
        try {
            prerequisite.check();
            return true;
        } catch (Exception e) {
            LOGGER.info(strRes.format("fsb.unsupported.reason.0", new Object[]{prerequisite.description()}), e);
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        // The flag is tested first, so while it is off the prerequisites are never evaluated.
        return BetaFeatureFlag.LINUX_FSB.isEnabled() && fsbSupported.get();
    }

    @Override
    public FsrModel getModel(SettingStore settingStore) {
        return (this.modelEditorProvider.get()).getModel(settingStore);
    }

    @Override
    public void setTransferModel(FsrTransferModel transferModel, Path modelDirPath) throws IOException {
        // Installs the loaded user model in the cached editor before writing it under
        // modelDirPath, so an IOException from the save leaves the editor already updated.
        FsrModel.UserModel userModel = modelIO.load(transferModel).getUserModel();
        (this.modelEditorProvider.get()).setUserModel(userModel);
        modelIO.saveApplicationModel(userModel, modelDirPath);
    }

    @Override
    public FsrTransferModel createTransferModel(FsrModel model) {
        return modelIO.save(model);
    }

    @Override
    public Optional<FsrModel> getFsrModel(Path configLocation) {
        // Always returns a present Optional: without a stored model the result is a new FsrModel
        // from UserModel(false) and an empty second part, and a lookup IOException surfaces as the
        // RuntimeException below.
        return Optional.of(this.getTransferModel(configLocation).map(modelIO::load).orElse(new FsrModel(new FsrModel.UserModel(false), Optional.empty())));
    }

    private Optional<FsrTransferModel> getTransferModel(Path configLocation) {
        try {
            return this.metaLookup.findModel(configLocation);
        } catch (IOException ex) {
            // Logs, then rethrows unchecked, because getFsrModel declares no IOException.
            LOGGER.error(this.strRes.getString("selection.report.generation.fsr.error"), ex);
            throw new RuntimeException(this.strRes.getString("selection.report.generation.fsr.error"), ex);
        }
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return this.getModel(store).isEnabled();
    }

    @Override
    public Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        return this.metaLookup.findModel(backupInfo.getMetaInput());
    }

    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        // Reads enablement from the provider's setting store, not from the store argument.
        return this.isSupported() && this.isEnabled(this.getSettingStore());
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes, Optional<WindowsSystemModel> systemModelOptional) {
        // Without enablement the list is empty, so neither the root inclusion nor the exclusions
        // reach the selection editor.
        return this.isEnabled(this.getSettingStore()) ? Collections.singletonList(this.getFsrExclusionConfigurator(volumes)) : Collections.emptyList();
    }

    private SettingStore getSettingStore() {
        return this.settingStoreProvider.getSettingStore();
    }

    private SelectionModelConfigurator getFsrExclusionConfigurator(Iterable<Volume> volumes) {
        // The order is fixed: "/" is included on the TertiaryFeature layer before any rule runs on
        // the same editor.
        return (editor, issueHandler) -> {
            this.includeRoot(editor);
            this.applyFsrExclusions(volumes, editor, issueHandler);
        };
    }

    private void applyFsrExclusions(Iterable<Volume> volumes, LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        // A new rule list is made on each configurator run, and each volume gets every rule in
        // list order, one volume after the other.
        List<LinuxFsbSelectionExclusionRule> rules = this.selectionExclusionRulesFactory.createRules();
        Iterator<Volume> volumeIterator = volumes.iterator();

        while(volumeIterator.hasNext()) {
            Volume volume = volumeIterator.next();
            rules.forEach((rule) -> {
                rule.applyTo(volume, editor, issueHandler);
            });
        }

    }

    private void includeRoot(LayeredSelectionModelEditor editor) {
        editor.getLayerEditor(Authority.TertiaryFeature).includeNode(this.treePathFactory.parse("/"));
    }

    public boolean isEmpty(SettingStore store) {
        // True when the feature is unsupported or disabled; this check uses the store that is
        // passed in.
        return !this.isSupported() || !this.isEnabled(store);
    }

    public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem, CancellationToken cancellationToken, IssueHandler issueHandler, Set<MetaDataItem> metaDataItemSet, BackupDate currentBackupDate, Optional<BackupDate> previousBackupDate) {
        // Adds the gathered metadata to the caller's set instead of returning it; the Dump only
        // reports a status text.
        List<MetaDataItem> items = this.linuxFsbDumpMetaDataSupplier.getFsbDumpMetaData(cancellationToken);
        metaDataItemSet.addAll(items);
        return new NoImplDump() {
            public String status(StringResource strRes) {
                return LinuxFsrFeatureService.this.status(strRes);
            }
        };
    }

    public String status(StringResource strRes) {
        return strRes.getString("fsb.linux.gathering.system.meta.data");
    }

    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            // Produces one item from the model of the provider's setting store; an IOException is
            // logged and yields an empty list instead of an exception.
            return Collections.singletonList(this.modelIO.createMetaDataItem(this.getModel(this.getSettingStore())));
        } catch (IOException e) {
            LOGGER.error(this.strRes.format("json.failed.read.0", new Object[]{"FsrModel.json"}), e);
            return Collections.emptyList();
        }
    }

    @Override
    public Optional<MetaDataItem> metaData() {
        // Runs without cancellation and yields the single item, or empty when building it failed.
        return metaData(CancellationToken.DISABLED).stream().findFirst();
    }

    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Restores the FsrModel.json entry, then resets the editor cache so later getModel calls
        // do not go through the editor created before the restore.
        this.metaDataUtils.restoreMeta(metaData, this.treePathFactory.create(new String[]{"FsrModel.json"}));
        this.modelEditorProvider.reset();
    }
}
