/*
 * Holds the settings of a size scan and builds the VSS-related pieces from them. VSS clients come
 * from the factory, and writer class IDs are deduplicated. The live writer model is read from the
 * first client passed in and cached in liveModel, where configureVssWriterFeatures and
 * getScanSelectionModel both use it. The scan selection model is built only once. Its editor from
 * scanSelectionModelEditorFunction is extended by each enabled file selection service and then by
 * the VSS writer selections. The built model is cached for reuse, and getGeneratedSelectionModel
 * exposes that cache, which stays empty until the first build.
 */
package com.jalvelio.size;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.ScanSelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.stage.manager.factories.SizeCalculationStageManagerFactory;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeScanConfiguration implements ScanConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeScanConfiguration.class);

    private final Optional<UUID> accountIdOptional;
    private final VssClientFactory vssClientFactory;
    private final ScanSelectionModelEditorFunction scanSelectionModelEditorFunction;
    private final Iterable<FileSelectionEditorService> enabledFileSelectionSizeServices;
    private final Iterable<UUID> selectedWriterClassIds;
    private final SizeVssServiceConfigurator vssServiceConfigurator;
    private final ScanSelectionModelFactory vssWriterSelectionModelFactory;
    private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
    private final boolean enableBackupBootableSystemState;
    private final SizeCalculationStageManagerFactory stageManagerFactory;

    /**
     * Cached on first use by getLiveWriterModel; later calls return it even when given a different
     * client.
     */
    private VssTreeModel liveModel;

    /**
     * Empty until getScanSelectionModel first builds it; after that, every call reuses the cached
     * model.
     */
    private Optional<BasicSelectionModel> scanSelectionModel = Optional.empty();

    public SizeScanConfiguration(Optional<UUID> accountIdOptional, VssClientFactory vssClientFactory,
            ScanSelectionModelEditorFunction scanSelectionModelEditorFunction,
            Iterable<FileSelectionEditorService> enabledFileSelectionSizeServices, Iterable<UUID> selectedWriterClassIds,
            SizeVssServiceConfigurator vssServiceConfigurator,
            ScanSelectionModelFactory vssWriterSelectionModelFactory,
            VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
            boolean enableBackupBootableSystemState, SizeCalculationStageManagerFactory stageManagerFactory) {
        this.accountIdOptional = accountIdOptional;
        this.vssClientFactory = vssClientFactory;
        this.scanSelectionModelEditorFunction = scanSelectionModelEditorFunction;
        this.enabledFileSelectionSizeServices = enabledFileSelectionSizeServices;
        this.selectedWriterClassIds = selectedWriterClassIds;
        this.vssServiceConfigurator = vssServiceConfigurator;
        this.vssWriterSelectionModelFactory = vssWriterSelectionModelFactory;
        this.vssSelectionModelConfiguratorFactory = vssSelectionModelConfiguratorFactory;
        this.enableBackupBootableSystemState = enableBackupBootableSystemState;
        this.stageManagerFactory = stageManagerFactory;
    }

    public VssClient createVssClient() {
        return vssClientFactory.create();
    }

    /**
     * @return the distinct selected writer class IDs
     */
    public UUID[] getSelectedWriterClassIds() {
        // The HashSet removes duplicates, so [A, B, A] gives a two-element array. Order follows
        // the set's iteration, not the input, and an empty input gives an empty array.
        HashSet<UUID> writerClassIds = Sets.newHashSet(selectedWriterClassIds);
        return writerClassIds.toArray(new UUID[writerClassIds.size()]);
    }

    public boolean enableBackupBootableSystemState() {
        // Logged at debug level on each call.
        LOGGER.debug("enableBackupBootableSystemState: " + enableBackupBootableSystemState);
        return enableBackupBootableSystemState;
    }

    private VssTreeModel getLiveWriterModel(VssClient vssClient) {
        if (liveModel == null) {
            liveModel = vssClient.getWriterModel();
        }

        return liveModel;
    }

    /**
     * Configure writer features, caching the live writer model.
     * 
     * @param vssClient
     *            VSS client
     * @throws IOException
     *             if a size service fails to update
     */
    public void configureVssWriterFeatures(VssClient vssClient) throws IOException {
        VssTreeModel liveModel = getLiveWriterModel(vssClient);
        vssServiceConfigurator.configure(liveModel);
    }

    @Override
    public ScanSelectionModel getScanSelectionModel(VssClient vssClient, Iterable<Volume> volumes, @SuppressWarnings("unused") IssueHandler issueHandler, 
            @SuppressWarnings("unused") CancellationToken cancellationToken) {
        // Only the first call builds the model, so the volumes and client given to later calls
        // have no effect on it.
        if (!scanSelectionModel.isPresent()) {
            VssTreeModel liveModel = getLiveWriterModel(vssClient);

            BasicLayeredSelectionModelEditor editor = scanSelectionModelEditorFunction.apply(accountIdOptional, volumes);
            // Services apply their selections in iteration order, all onto the same editor and
            // with the same live model.
            enabledFileSelectionSizeServices.forEach(service -> {
                service.applyFileSelections(editor, volumes, liveModel);
            });
            // the unchanged-files patch selections are discarded
            LayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor = new BasicLayeredSelectionModelEditor();
            // VSS writer selections are applied to the editor after all the file selection
            // services have run.
            configureFileSelectionModelWithVssSelections(liveModel, editor, alwaysPatchUnchangedFilesEditor);
            scanSelectionModel = Optional.of(editor.build());
        }

        // Each call wraps the cached BasicSelectionModel in a new ScanSelectionModel.
        return new ScanSelectionModel(scanSelectionModel.get());
    }

    private ScanSelectionModel getWriterScanSelectionModel() {
        // A fresh model is requested from the factory on each call; nothing is cached here.
        return vssWriterSelectionModelFactory.createModel();
    }

    public VssSelectionToFileSelection createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType backupType) {
        ScanSelectionModel scanSelectionModel = getWriterScanSelectionModel();

        // The configurator receives the writer model's selection model, its set of disabled
        // unchanged-file optimizations and the requested backup type.
        return vssSelectionModelConfiguratorFactory.create(scanSelectionModel.getSelectionModel(),
                scanSelectionModel.getDisabledUnchangedOptimizationSet(), backupType);
    }

    private void configureFileSelectionModelWithVssSelections(VssTreeModel liveModel, LayeredSelectionModelEditor editor, LayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor) {
        // Size scans always use the full-backup-required backup type.
        VssSelectionToFileSelection vssSelectionToFileSelection = createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
        vssSelectionToFileSelection.configure(editor, alwaysPatchUnchangedFilesEditor, liveModel);
    }

    public Optional<BasicSelectionModel> getGeneratedSelectionModel() {
        return scanSelectionModel;
    }
    
}
