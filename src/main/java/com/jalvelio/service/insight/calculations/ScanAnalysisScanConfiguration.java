/*
 * Holds the inputs for building a scan analysis selection and the list of mounts the walk may
 * visit. The VSS writer model is fetched from the first client passed in and cached. That cached
 * model is shared by configureVssWriterFeatures and getScanSelectionModel, whichever of them runs
 * first. The selection is built from the account's editor and the enabled file selection services.
 * The writer selections of the VSS services analysed are then mapped onto it.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.size.SizeScanSelectionModelFactory;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The selection a scan analysis measures and the mounts it walks. The first call to
 * getScanSelectionModel fixes the live writer model and the selection; later calls reuse them.
 */
public class ScanAnalysisScanConfiguration implements ScanConfiguration {
    private final Optional<UUID> accountIdOptional;
    private final VssClientFactory vssClientFactory;
    private final FileSelectionModelEditorFunction fileSelectionModelEditorFunction;
    private final List<FileSelectionEditorService> enabledFileSelectionEditorServices;
    /**
     * Kept as the given Iterable and read again on each getWriterClassIds call, so it may hold
     * duplicates.
     */
    private final Iterable<UUID> writerClassIds;
    private final ScanAnalysisVssServiceConfigurator vssServiceConfigurator;
    private final SelectionSpecFactory selectionSpecFactory;
    private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
    private final boolean enableBackupBootableSystemState;
    private final AnalysisStageManagerFactory stageManagerFactory;
    private final List<VssSizeService> allVssServices;
    private final List<TreePath> discoveredMounts;

    /**
     * Filled by getLiveWriterModel; null until first needed.
     */
    private VssTreeModel liveModel;
    /**
     * Null until getScanSelectionModel first runs.
     */
    private ScanSelectionModel scanSelectionModel;

    public ScanAnalysisScanConfiguration(Optional<UUID> accountIdOptional, VssClientFactory vssClientFactory,
                                         FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
                                         List<FileSelectionEditorService> enabledFileSelectionEditorServices,
                                         Iterable<UUID> writerClassIds,
                                         ScanAnalysisVssServiceConfigurator vssServiceConfigurator,
                                         SelectionSpecFactory selectionSpecFactory,
                                         VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
                                         boolean enableBackupBootableSystemState,
                                         AnalysisStageManagerFactory stageManagerFactory,
                                         List<VssSizeService> allVssServices,
                                         List<TreePath> discoveredMounts) {
        this.accountIdOptional = accountIdOptional;
        this.vssClientFactory = vssClientFactory;
        this.fileSelectionModelEditorFunction = fileSelectionModelEditorFunction;
        // ImmutableList.copyOf throws on null elements, and later changes to the caller's lists
        // are not seen here.
        this.enabledFileSelectionEditorServices = ImmutableList.copyOf(enabledFileSelectionEditorServices);
        this.writerClassIds = writerClassIds;
        this.vssServiceConfigurator = vssServiceConfigurator;
        this.selectionSpecFactory = selectionSpecFactory;
        this.vssSelectionModelConfiguratorFactory = vssSelectionModelConfiguratorFactory;
        this.enableBackupBootableSystemState = enableBackupBootableSystemState;
        this.stageManagerFactory = stageManagerFactory;
        this.allVssServices = ImmutableList.copyOf(allVssServices);
        this.discoveredMounts = ImmutableList.copyOf(discoveredMounts);
    }

    public VssClient createVssClient() {
        // Each call goes to the factory again.
        return vssClientFactory.create();
    }

    /** The distinct writer class ids, in no fixed order. */
    public UUID[] getWriterClassIds() {
        // Duplicates collapse through the HashSet: ids A, B, A give an array of two.
        return Sets.newHashSet(writerClassIds).toArray(new UUID[0]);
    }

    public boolean enableBackupBootableSystemState() {
        return enableBackupBootableSystemState;
    }

    public AnalysisStageManagerFactory getStageManagerFactory() {
        return stageManagerFactory;
    }

    /** The mount points of the volumes the scan was asked for; empty means every volume. */
    public List<TreePath> getDiscoveredMounts() {
        return discoveredMounts;
    }

    private VssTreeModel getLiveWriterModel(VssClient vssClient) {
        // The vssClient argument is read only on the first call; later calls return the cached
        // model, even for another client.
        if (liveModel == null) {
            liveModel = vssClient.getWriterModel();
        }
        return liveModel;
    }

    public void configureVssWriterFeatures(VssClient vssClient) throws IOException {
        // This may be the call that fetches the writer model, when it runs before
        // getScanSelectionModel.
        vssServiceConfigurator.configure(getLiveWriterModel(vssClient));
    }

    @Override
    public ScanSelectionModel getScanSelectionModel(VssClient vssClient, Iterable<Volume> volumes,
                                                    IssueHandler issueHandler, CancellationToken cancellationToken) {
        if (scanSelectionModel == null) {
            VssTreeModel liveModel = getLiveWriterModel(vssClient);
            // Starts from the account's editor for these volumes; every later step adds to this
            // same editor.
            BasicLayeredSelectionModelEditor editor = fileSelectionModelEditorFunction.apply(accountIdOptional, volumes);
            // Each enabled service writes its file selections into the editor, in list order,
            // before the VSS mapping below runs.
            enabledFileSelectionEditorServices.forEach(service -> service.applyFileSelections(editor, volumes, liveModel));
            // The writers' selections of the VSS services that take part in analysis (those that
            // were initialised) are mapped onto the files as for a full backup; without VSS the
            // list is empty and the mapping does nothing.
            List<VssSizeService> analysedServices = allVssServices.stream()
                    .filter(VssServiceSnap::isSupportedForAnalysis)
                    .collect(Collectors.toList());
            // Writer selection model built from the analysed services only; its disabled unchanged
            // optimization set goes both to the configurator and to the spec.
            ScanSelectionModel writerModel = new SizeScanSelectionModelFactory(analysedServices, issueHandler).createModel();
            // Separate editor that the configurator fills and that the spec receives as a model of
            // its own.
            BasicLayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor = new BasicLayeredSelectionModelEditor();
            // The configurator writes into both the main editor and the separate one, using the
            // live writer model.
            vssSelectionModelConfiguratorFactory.create(writerModel.getSelectionModel(),
                            writerModel.getDisabledUnchangedOptimizationSet(), VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED)
                    .configure(editor, alwaysPatchUnchangedFilesEditor, liveModel);
            // The spec combines the main selection, the writer model's disabled set, the separate
            // editor's model and an empty model as its last input.
            SelectionSpec spec = selectionSpecFactory.create(editor.build(), writerModel.getDisabledUnchangedOptimizationSet(),
                    alwaysPatchUnchangedFilesEditor.build(), BasicSelectionModel.EMPTY);
            // Only the spec's selection model and disabled set are kept.
            scanSelectionModel = new ScanSelectionModel(spec.getSelectionModel(), spec.getDisabledUnchangedOptimizationSet());
        }
        // Returned as cached; the volumes, issue handler and token of later calls have no effect.
        return scanSelectionModel;
    }
}
