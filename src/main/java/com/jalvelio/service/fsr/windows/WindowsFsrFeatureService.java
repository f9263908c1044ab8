/*
 * Provides the Windows full system recovery (FSR) feature: its model, its metadata, transfer-model
 * import and export, and VSS snapshot services. The model comes from a cached FsrModelEditor built
 * from the config path. restoreMetaData writes the model file back and then resets that cache.
 * snapForBackup and snapForSize return an inner snapshot service that holds one model and its own
 * layered selection editor. initialise fills that editor from fsrSelections with the toolkit's
 * writers, and the writer-ID methods derive their results from it. File selections are built
 * separately by combining the BCD and dedup editors with volume-root and overriding exclusions.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.utils.EntityCacheProvider;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.bcd.BcdFileSelectionEditorService;
import com.jalvelio.service.fsr.FsrSelections;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.common.FsrMetaLookup;
import com.jalvelio.service.fsr.common.FsrModel;
import com.jalvelio.service.fsr.common.FsrModelEditor;
import com.jalvelio.service.fsr.common.FsrModelEditorFactory;
import com.jalvelio.service.fsr.common.FsrModelIO;
import com.jalvelio.service.generic.AbsentVssFileSelectionCheck;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowsFsrFeatureService implements FsrFeature, VssService, IdentifiableFeature, MetaDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsFsrFeatureService.class);

    private final StringResource strRes;
    private final FsrSelections fsrSelections;
    private final GenericVssToolkit vssToolkit;
    private final FsrModelIO modelIO;
    private final FsrMetaLookup metaLookup;
    private final BcdFileSelectionEditorService bcdFileSelectionEditorService;
    private final DedupSelectionEditor dedupSelectionEditorService;
    private final MetaDataUtils metaDataUtils;
    private final TreePathFactory treePathFactory;
    private final EntityCacheProvider<FsrModelEditor> modelEditorProvider;
    private final SettingStore settingStore;

    @Autowired
    public WindowsFsrFeatureService(final StringResource strRes,
                                    final FsrSelections fsrSelections,
                                    final GenericVssToolkit vssToolkit,
                                    final FsrModelIO modelIO,
                                    final FsrMetaLookup metaLookup,
                                    final BcdFileSelectionEditorService bcdFileSelectionEditorService,
                                    final DedupSelectionEditor dedupSelectionEditorService,
                                    final MetaDataUtils metaDataUtils,
                                    final TreePathFactory treePathFactory,
                                    final FsrModelEditorFactory fsrModelEditorFactory,
                                    final SettingStore settingStore,
                                    final ConfigPath configPath) {
        this.strRes = strRes;
        this.fsrSelections = fsrSelections;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.metaLookup = metaLookup;
        this.bcdFileSelectionEditorService = bcdFileSelectionEditorService;
        this.dedupSelectionEditorService = dedupSelectionEditorService;
        this.metaDataUtils = metaDataUtils;
        this.treePathFactory = treePathFactory;
        // The editor is created through a supplier, so configPath is read when the provider
        // invokes it rather than here. restoreMetaData calls reset on this provider.
        this.modelEditorProvider = new EntityCacheProvider<>(() -> fsrModelEditorFactory.create(configPath.get()));
        this.settingStore = settingStore;
    }

    @Override
    public boolean isSupported() {
        // Support depends only on the VSS toolkit.
        return this.vssToolkit.isSupported();
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        // Reads the model with the store passed in, not the service's own settingStore.
        return this.getModel(settingStore).isEnabled();
    }

    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            // Builds a single item from the model read with the service's own settingStore. On
            // IOException the error is logged and an empty list is returned instead of throwing.
            return Collections.singletonList(this.modelIO.createMetaDataItem(this.getModel(this.settingStore)));
        }
        catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", "FsrModel.json"), e);
        }
        return Collections.emptyList();
    }

    @Override
    public Optional<MetaDataItem> metaData() {
        // Empty when the model could not be converted, because the list above is then empty.
        return metaData(CancellationToken.DISABLED).stream().findFirst();
    }

    public void restoreMetaData(final Map<TreePath, byte[]> metaData) {
        final TreePath itemPath = this.treePathFactory.create("FsrModel.json");
        // The restored item is keyed by the path "FsrModel.json", the same name used in the error
        // message in metaData.
        this.metaDataUtils.restoreMeta(metaData, itemPath);
        // Reset runs only after the restored bytes are in place.
        this.modelEditorProvider.reset();
    }

    public boolean isEmpty(SettingStore settingStore) {
        // Short-circuits: if the feature is unsupported, the model is never read.
        return !isSupported() || !isEnabled(settingStore);
    }

    @Override
    public FsrModel getModel(SettingStore settingStore) {
        return this.modelEditorProvider.get().getModel(settingStore);
    }

    @Override
    public void setTransferModel(final FsrTransferModel fsrTransferModel, final Path modelDirPath) throws IOException {
        // Order matters: the user model is set on the cached editor before it is saved. If the
        // save throws, the editor already holds the new user model.
        final FsrModel.UserModel userModel = modelIO.load(fsrTransferModel).getUserModel();
        modelEditorProvider.get().setUserModel(userModel);
        modelIO.saveApplicationModel(userModel, modelDirPath);
    }

    @Override
    public FsrTransferModel createTransferModel(final FsrModel model) {
        return modelIO.save(model);
    }

    @Override
    public VssBackupService snapForBackup(final List<VssServiceCustomizer> customizers,
                                          final SettingStore settingStore) {
        // The snapshot keeps the model read at this moment with the given store.
        return new FsrVssBackupServiceSnap(getModel(settingStore));
    }

    @Override
    public VssSizeService snapForSize(final List<VssServiceCustomizer> customizers) {
        // Uses the service's own settingStore because no store is passed in.
        return new FsrVssBackupServiceSnap(getModel(this.settingStore));
    }

    @Override
    public Optional<FsrTransferModel> loadFromBackup(final BackupInfo backupInfo) throws IOException {
        return this.metaLookup.findModel(backupInfo.getMetaInput());
    }

    @Override
    public Optional<FsrModel> getFsrModel(final Path configLocation) {
        // Never empty: when no transfer model is found, a disabled model (UserModel(false), no
        // second part) is returned. Because orElse is used, that default is constructed on every
        // call.
        return Optional.of(getTransferModel(configLocation)
                .map(modelIO::load)
                .orElse(new FsrModel(new FsrModel.UserModel(false), Optional.empty())));

    }

    private Optional<FsrTransferModel> getTransferModel(final Path configLocation) {
        try {
            return this.metaLookup.findModel(configLocation);
        } catch (final IOException ex) {
            LOGGER.error(strRes.getString("selection.report.generation.fsr.error"), ex);
            throw new RuntimeException(strRes.getString("selection.report.generation.fsr.error"), ex);
        }
    }

    /**
     * Acts as both the backup and the size service for one model. Its selection editor starts
     * empty and is filled by initialise. If the writer-ID methods are called before initialise,
     * they work on the editor as it is.
     */
    private class FsrVssBackupServiceSnap implements VssBackupService, VssSizeService {

        /**
         * Each snapshot gets its own editor, so separate snapshots do not share selections.
         */
        private final BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
        private final FsrModel model;

        FsrVssBackupServiceSnap(final FsrModel model) {
            this.model = model;
        }

        public String getName() {
            return WindowsFsrFeatureService.this.strRes.getString("fsr.page.title");
        }

        public boolean hasSelection() {
            // Reflects the model's enabled flag, not whether the editor holds any selections.
            return model.isEnabled();
        }

        public Set<UUID> getSelectedWriterClassIds() {
            // This method, getWriterIds and getAllWriterClassIds all build the same editor and
            // return the same writer class IDs, here as a set and in getWriterIds as a list.
            return ImmutableSet.copyOf(WindowsFsrFeatureService.this.vssToolkit.getWriterClassIds(this.selectionModelEditor.build()));
        }

        @Override
        public List<UUID> getWriterIds() {
            return ImmutableList.copyOf(WindowsFsrFeatureService.this.vssToolkit.getWriterClassIds(this.selectionModelEditor.build()));
        }

        @Override
        public Set<UUID> getAllWriterClassIds() {
            return ImmutableSet.copyOf(WindowsFsrFeatureService.this.vssToolkit.getWriterClassIds(this.selectionModelEditor.build()));
        }

        public void initialise() {
            // Applies FSR selections for the toolkit's current writers onto this snapshot's
            // editor.
            WindowsFsrFeatureService.this.fsrSelections.applySelections(this.selectionModelEditor, WindowsFsrFeatureService.this.vssToolkit.getWriters());
        }

        public void initializeLastBackup(Optional<MetaInput> lastBackup) {

        }

        public FeatureFileSelections getFeatureFileSelections(final Iterable<Volume> volumes,
                                                              final VssTreeModel vssModel,
                                                              final FileRedirectTracker fileRedirectTracker) {
            // Does not use this snapshot's own editor: the result starts from the BCD and dedup
            // selections computed for the given volumes.
            FeatureFileSelections bcdFeatureFileSelection = bcdFileSelectionEditorService.getFeatureFileSelections(volumes, vssModel, fileRedirectTracker);
            FeatureFileSelections dedupFeatureFileSelection = dedupSelectionEditorService.getFeatureFileSelections(volumes, vssModel, fileRedirectTracker);
            // The BCD editor is the receiver of merge, with the dedup editor merged into it.
            BasicLayeredSelectionModelEditor selection =  bcdFeatureFileSelection.getSelectionModelEditor().merge(dedupFeatureFileSelection.getSelectionModelEditor());
            fsrSelections.applyVolumeRootSelection(selection, volumes);
            // Overriding exclusions are applied last, after the volume-root selection, so they act
            // on the merged result.
            fsrSelections.applyOverridingExclusions(selection);
            return new FeatureFileSelections(FeatureType.FSR, selection);
        }

        public boolean fsrChecks() {
            return true;
        }

        public boolean backupChecks() {
            return true;
        }

        public boolean restoreChecks() {
            // Unlike the FSR and backup checks, restore checks are turned off for this service.
            return false;
        }

        public boolean enableBackupBootableSystemState() {
            return true;
        }

        @Override
        public VssWriterEditors getVssWriterEditors(final IssueHandler issueHandler) {
            // Only the first editor carries FSR's selection. The other is always a new, empty
            // editor.
            return new VssWriterEditors(this.selectionModelEditor,
                    new BasicLayeredSelectionModelEditor());
        }

        @Override
        public void update(final VssTreeModel vssTreeModel) {

        }

        public void backupComponentsCompleted(final long backupDateInSeconds,
                                              final Map<TreePath, VssComponentCompleted> components) {
        }

        public MetaDataItemsSource getMetaItems() {
            // The item is produced only when the source asks for it, so a conversion failure
            // surfaces at that point rather than here.
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        private MetaDataItem produceOutputModelMetaItem() {
            try {
                return WindowsFsrFeatureService.this.modelIO.createMetaDataItem(this.model);
            } catch (final IOException e) {
                // Turns the checked IOException into an unchecked one because the lazy supplier
                // cannot throw IOException.
                throw new IllegalStateException("could not convert full system recovery model to bytes", e);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            return new AbsentVssFileSelectionCheck();
        }

        public VssComponentCheckFactory getVssComponentCheckFactory() {
            // No component checks are contributed, and the offline detector and message and issue
            // resolvers below are all empty.
            return VssComponentCheckFactory.empty();
        }

        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            return Optional.empty();
        }

        public Optional<VssComponentMessageResolver> backupAdded() {
            return Optional.empty();
        }

        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.empty();
        }

        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.empty();
        }

        public FeatureType getFeatureType() {
            return FeatureType.FSR;
        }

        public boolean isSupportedForAnalysis() {
            // Analysis support follows the model's enabled flag through hasSelection.
            return hasSelection();
        }
    }
}
