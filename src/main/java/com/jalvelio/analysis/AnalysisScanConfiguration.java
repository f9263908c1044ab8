/*
 * Supplies the scan with the selection model that decides which files are covered. It builds the
 * model from an account-specific editor, the enabled file selection services and the VSS writer
 * selections. Both the live writer model and the built selection model are cached on the instance,
 * so repeated calls reuse them. The live model comes from whichever VssClient reaches
 * getLiveWriterModel first, and later clients are not queried for it. It also creates VSS clients,
 * configures writer features and exposes the writer class ids and the bootable-system-state flag.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.ScanSelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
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

public class AnalysisScanConfiguration implements ScanConfiguration
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisScanConfiguration.class);
    /**
     * Passed, together with the volumes, to the editor function that creates the base selection
     * editor.
     */
    private final Optional<UUID> accountIdOptional;
    private final VssClientFactory vssClientFactory;

    private final ScanSelectionModelEditorFunction scanSelectionModelEditorFunction;
    /**
     * Each service adds its own file selections to the shared editor before the VSS selections are
     * applied.
     */
    private final Iterable<FileSelectionEditorService> enabledFileSelectionSizeServices;
    private final Iterable<UUID> selectedWriterClassIds;
    private final AnalysisVssServiceConfigurator vssServiceConfigurator;
    private final ScanSelectionModelFactory vssWriterSelectionModelFactory;
    private final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
    private final boolean enableBackupBootableSystemState;

    /**
     * Fetched lazily on first use and then kept for the life of this instance.
     */
    private VssTreeModel liveModel;
    /**
     * Filled after the first build. Later calls to getScanSelectionModel return a wrapper around
     * this model and ignore their arguments.
     */
    private Optional<BasicSelectionModel> selectionModelOptional = Optional.empty();

    public AnalysisScanConfiguration(final Optional<UUID> accountIdOptional, 
        VssClientFactory vssClientFactory,
        ScanSelectionModelEditorFunction scanSelectionModelEditorFunction,
        Iterable<FileSelectionEditorService> enabledFileSelectionSizeServices,
        Iterable<UUID> selectedWriterClassIds,
        AnalysisVssServiceConfigurator vssServiceConfigurator,
        ScanSelectionModelFactory vssWriterSelectionModelFactory,
        VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
        boolean enableBackupBootableSystemState)
    {
        this.accountIdOptional = accountIdOptional;
        this.vssClientFactory = vssClientFactory;
        this.scanSelectionModelEditorFunction = scanSelectionModelEditorFunction;
        this.enabledFileSelectionSizeServices = enabledFileSelectionSizeServices;
        this.selectedWriterClassIds = selectedWriterClassIds;
        this.vssServiceConfigurator = vssServiceConfigurator;
        this.vssWriterSelectionModelFactory = vssWriterSelectionModelFactory;
        this.vssSelectionModelConfiguratorFactory = vssSelectionModelConfiguratorFactory;
        this.enableBackupBootableSystemState = enableBackupBootableSystemState;
    }

    VssClient createVssClient()
    {
        return vssClientFactory.create();
    }

    /**
     * Duplicates are removed through a HashSet, so the array order follows hash iteration, not
     * input order. Example: ids A, B, A give a two-element array.
     */
    public UUID[] getSelectedWriterClassIds()
    {
        final HashSet<UUID> writerClassIds = Sets.newHashSet(selectedWriterClassIds);
        return writerClassIds.toArray(new UUID[writerClassIds.size()]);
    }

    public boolean enableBackupBootableSystemState() {
        // Logs on every call, not only once.
        LOGGER.debug("enableBackupBootableSystemState: " + this.enableBackupBootableSystemState);
        return enableBackupBootableSystemState;
    }

    /**
     * Only the first client passed here is asked for the writer model.
     */
    private VssTreeModel getLiveWriterModel(final VssClient vssClient)
    {
        if (liveModel == null)
            liveModel = vssClient.getWriterModel();

        return liveModel;
    }

    /**
     * Uses the cached live model, so the configurator sees the same model as the selection build.
     * An IOException from the configurator propagates to the caller.
     */
    void configureVssWriterFeatures(final VssClient vssClient) throws IOException
    {
        final VssTreeModel liveModel = getLiveWriterModel(vssClient);
        vssServiceConfigurator.configure(liveModel);
    }

    @Override
    public ScanSelectionModel getScanSelectionModel(
        final VssClient vssClient, final Iterable<Volume> volumes,
        final IssueHandler issueHandler, final CancellationToken cancellationToken)
    {
        // A new ScanSelectionModel wrapper is created on each call, but it wraps the same built
        // model.
        if (selectionModelOptional.isPresent())
            return new ScanSelectionModel(selectionModelOptional.get());

        final VssTreeModel liveModel = getLiveWriterModel(vssClient);
        final BasicLayeredSelectionModelEditor editor = scanSelectionModelEditorFunction.apply(
            accountIdOptional, volumes);
        // Services run in the iteration order of the Iterable, each with the same editor, volumes
        // and live model.
        enabledFileSelectionSizeServices.forEach(s -> s.applyFileSelections(editor, volumes, liveModel));

        // A separate, fresh editor that the VSS configurator receives alongside the main one.
        final LayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor = new BasicLayeredSelectionModelEditor();
        configureFileSelectionModelWithVssSelections(liveModel, editor, alwaysPatchUnchangedFilesEditor);

        // The model is built only after all the services and the VSS selections have been added,
        // and it is cached before returning.
        final BasicSelectionModel selectionModel = editor.build();
        this.selectionModelOptional = Optional.of(selectionModel);

        return new ScanSelectionModel(selectionModel);
    }

    /**
     * The factory is asked for a new model on each call.
     */
    private ScanSelectionModel getWriterScanSelectionModel()
    {
        return vssWriterSelectionModelFactory.createModel();
    }

    /**
     * Combines the writer selection model, its set of disabled unchanged optimizations and the
     * given backup type into a configurator that turns VSS selections into file selections.
     */
    private VssSelectionToFileSelection createVssSelectionToFileSelectionConfigurator(final VssFileSpecBackupType backupType)
    {
        final ScanSelectionModel scanSelectionModel = getWriterScanSelectionModel();
        return vssSelectionModelConfiguratorFactory.create(
            scanSelectionModel.getSelectionModel(),
            scanSelectionModel.getDisabledUnchangedOptimizationSet(),
            backupType);
    }

    /**
     * Always uses the full-backup-required backup type.
     */
    private void configureFileSelectionModelWithVssSelections(
        final VssTreeModel liveModel,
        final LayeredSelectionModelEditor editor,
        final LayeredSelectionModelEditor alwaysPatchUnchangedFilesEditor)
    {
        final VssSelectionToFileSelection vssSelectionToFileSelection = createVssSelectionToFileSelectionConfigurator(
            VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);

        vssSelectionToFileSelection.configure(editor, alwaysPatchUnchangedFilesEditor, liveModel);
    }
}
