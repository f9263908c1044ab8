/*
 * Holds the inputs of a VSS restore scan. It reads the writer metadata documents from the backup
 * info, builds a loaded writer model from them, and passes that model with the client's live model
 * to the support's restore checks. getScanSelectionModel uses the writer selection to extend the
 * file selection editor from the loaded model, and keeps the converter that later yields
 * per-component file selection models. The documents, both models and the component restore set
 * are computed once and cached in fields, so the client passed on the first call decides them.
 * Callers must load the writer metadata documents before building the scan selection model or the
 * component restore set, and must build the scan selection model before asking for per-component
 * models.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Pair;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.network.NetworkConnectionMangerServiceFactory;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.RestoreScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssWriterComponentInfo;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class RestoreScanConfiguration implements ScanConfiguration {
    /**
     * Supplies the VSS client, the writer selection and the converters; most writer-related
     * queries in this class are forwarded to it.
     */
    private final RestoreScanConfigurationSupport support;
    /**
     * Injected editor: getScanSelectionModel adds the VSS-derived file selection to it and builds
     * the scan's main selection model from it.
     */
    private final BasicLayeredSelectionModelEditor filesSelectionModelEditor;

    private final BackupInfo backupInfo;

    private final VssComponentMessageResolver vssComponentAddedMessageResolver;
    private final VssSubcomponentMessageResolver vssSubcomponentAddedMessageResolver;
    private final VssComponentMessageResolver vssComponentSuccessMessageResolver;
    private final VssComponentIssueResolver vssComponentFailedIssueResolver;
    private final VssComponentIssueResolver vssComponentNoneIssueResolver;

    /**
     * Used only by getComponentRestoreSet: the first lists the components the backup can restore,
     * the second combines them with the loaded model and the explicit selection.
     */
    private final VssRestorableComponentsFunction vssRestorableComponentsFunction;
    private final VssComponentRestoreSetCalculation vssComponentRestoreSetCalculation;

    /**
     * Set only by getScanSelectionModel, and only when the writer selection has inclusion roots;
     * otherwise it stays null and getPerComponentFileSelectionModels fails its state check.
     */
    private VssSelectionToFileSelection vssSelectionToFileSelection = null;

    private final NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory;
    private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
    private final FileTesterService fileTesterService;

    /** Items that cannot be written now are deferred through it to the next reboot. */
    private RestoreAtRebootItemTracker.PerRestore restoreAtRebootItemTracker = RestoreAtRebootItemTracker.PerRestore.EMPTY;
    /** Where the items are restored to; set by the scenario that chose the restore locations. */
    private RestoreLocationPolicy restoreLocationPolicy;

    /**
     * Null means not loaded yet, which the state checks in getScanSelectionModel and
     * getComponentRestoreSet reject; getWriterMetadataDocuments fills it.
     */
    private List<String> writerMetadataDocuments = null;

    /**
     * Computed once by getComponentRestoreSet and reused on later calls, whatever client or issue
     * handler those calls pass.
     */
    private VssComponentRestoreSet componentRestoreSet = null;

    /**
     * liveModel is the writer model of the running system and loadedModel is built from the
     * backup's documents; each is filled on first use and kept, and a null result is not cached,
     * so the next use asks the client again.
     */
    private VssTreeModel liveModel = null;
    private VssTreeModel loadedModel = null;

    public RestoreScanConfiguration(
            final RestoreScanConfigurationSupport support,
            final BasicLayeredSelectionModelEditor filesSelectionModelEditor,
            final BackupInfo backupInfo,
            final VssComponentMessageResolver vssComponentAddedMessageResolver,
            final VssSubcomponentMessageResolver vssSubcomponentAddedMessageResolver,
            final VssComponentMessageResolver vssComponentSuccessMessageResolver,
            final VssComponentIssueResolver vssComponentFailedIssueResolver,
            final VssComponentIssueResolver vssComponentNoneIssueResolver,
            final VssRestorableComponentsFunction vssRestorableComponentsFunction,
            final VssComponentRestoreSetCalculation vssComponentRestoreSetCalculation,
            final NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory,
            final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
            final FileTesterService fileTesterService) {

        this.support = support;
        this.filesSelectionModelEditor = filesSelectionModelEditor;
        this.backupInfo = backupInfo;
        this.vssComponentAddedMessageResolver = vssComponentAddedMessageResolver;
        this.vssSubcomponentAddedMessageResolver = vssSubcomponentAddedMessageResolver;
        this.vssComponentSuccessMessageResolver = vssComponentSuccessMessageResolver;
        this.vssComponentFailedIssueResolver = vssComponentFailedIssueResolver;
        this.vssComponentNoneIssueResolver = vssComponentNoneIssueResolver;
        this.vssRestorableComponentsFunction = vssRestorableComponentsFunction;
        this.vssComponentRestoreSetCalculation = vssComponentRestoreSetCalculation;
        this.networkConnectionMangerServiceFactory = networkConnectionMangerServiceFactory;
        this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
        this.fileTesterService = fileTesterService;
    }

    public VssClient createVssClient() {
        return support.createVssClient();
    }

    private VssTreeModel getLiveModel(VssClient client) {
        if ( liveModel == null ) {
            liveModel = client.getWriterModel();
        }
        return liveModel;
    }

    /**
     * Loads the writer metadata documents first if they are missing, so the first call can also
     * read the backup info.
     */
    private VssTreeModel getLoadedModel(VssClient client) throws CalculationExecutionException, InterruptedException {
        if ( loadedModel == null ) {
            final List<String> documents = getWriterMetadataDocuments();
            loadedModel = client.loadWriterModel(documents);
        }
        return loadedModel;
    }

    @Override
    public ScanSelectionModel getScanSelectionModel(VssClient client, Iterable<Volume> volumes, IssueHandler issueHandler,
                                                    CancellationToken cancellationToken)
            throws CalculationExecutionException, InterruptedException {
        // A second call would replace the converter that getPerComponentFileSelectionModels relies
        // on, so the model can be built only once per configuration.
        Preconditions.checkState(vssSelectionToFileSelection == null, "scan selection model may only be created once");

        final BasicLayeredSelectionModelEditor selectionModelEditor = this.filesSelectionModelEditor;
        // Fresh editor for the second layer of the result; when the writer selection has no
        // inclusion roots it stays empty and builds an empty model.
        final BasicLayeredSelectionModelEditor disabledUnchangedOptimizationEditor = new BasicLayeredSelectionModelEditor();

        // Only a writer selection with inclusion roots adds VSS component files; otherwise the
        // file editor is built as it came and no converter is kept.
        if ( support.getWriterSelectionModel().hasInclusionRoots() ) {
            // Requires that getWriterMetadataDocuments has already run on this configuration.
            Preconditions.checkState(writerMetadataDocuments != null, "writer metadata documents must be loaded");
            vssSelectionToFileSelection = support.createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
            // Writes the component file selections into both editors, using the model built from
            // the backup rather than the live one.
            vssSelectionToFileSelection.configure(selectionModelEditor, disabledUnchangedOptimizationEditor, getLoadedModel(client));
        }

        // Both editors are built after configure, so the result includes the rules it added.
        return new ScanSelectionModel(
                selectionModelEditor.build(),
                disabledUnchangedOptimizationEditor.build()
        );
    }

    public Optional<String> getBackupComponentsDocument() throws CalculationExecutionException, InterruptedException {
        // Not cached, unlike the writer metadata documents: each call reads the backup info again.
        return ScanCalculationSupport.call(backupInfo::getBackupComponentsDocument);
    }

    /**
     * The first successful read is kept and returned by every later call; if the read throws,
     * nothing is stored and the next call tries again.
     */
    public List<String> getWriterMetadataDocuments() throws CalculationExecutionException, InterruptedException {
        if ( writerMetadataDocuments == null ) {
            writerMetadataDocuments = ScanCalculationSupport.call(backupInfo::getWriterMetadataDocuments);
        }
        return writerMetadataDocuments;
    }

    public UUID[] getSelectedWriterClassIds() {
        return support.getSelectedWriterClassIds();
    }

    public SelectionModel getWriterSelectionModel() {
        return support.getWriterSelectionModel();
    }

    /**
     * The set is derived from three inputs: the loaded writer model, the components the writer
     * selection explicitly includes in that model, and the components the backup reports as
     * restorable, with the issue handler handed to the function that lists them.
     */
    public VssComponentRestoreSet getComponentRestoreSet(VssClient client, IssueHandler issueHandler) throws CalculationExecutionException, InterruptedException {
        if ( this.componentRestoreSet == null ) {
            // Same rule as in getScanSelectionModel: the documents must have been loaded by
            // getWriterMetadataDocuments beforehand.
            Preconditions.checkState(writerMetadataDocuments != null, "writer metadata documents must be loaded");

            final VssTreeModel loadedTreeModel = getLoadedModel(client);
            final List<VssWriterComponentId> vssExplicitlySelectedComponents = support.getExplicitlyIncludedComponents(loadedTreeModel);
            final List<VssWriterComponentInfo> vssRestorableComponents = vssRestorableComponentsFunction.getRestorableComponents(backupInfo, issueHandler);
            this.componentRestoreSet = vssComponentRestoreSetCalculation.compute(
                    loadedTreeModel,
                    vssExplicitlySelectedComponents,
                    vssRestorableComponents
            );
        }

        return this.componentRestoreSet;
    }

    public Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(final TreePath mountPoint) {
        // Throws IllegalStateException until getScanSelectionModel has stored a converter, which
        // includes the case where the writer selection had no inclusion roots.
        Preconditions.checkState(vssSelectionToFileSelection != null, "scan selection model must be created");
        return vssSelectionToFileSelection.getPerComponentFileSelectionModels(mountPoint);
    }

    /**
     * On the first call this can load the documents and both models, so it may throw the same
     * exceptions as the loaders.
     */
    public void checks(final VssClient client,
                       final IssueHandler issueHandler) throws CalculationExecutionException, InterruptedException {
        support.checksOnRestore(getLoadedModel(client), getLiveModel(client), issueHandler);
    }

    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        return vssComponentAddedMessageResolver;
    }

    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        return vssSubcomponentAddedMessageResolver;
    }

    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return vssComponentSuccessMessageResolver;
    }

    public VssComponentIssueResolver getComponentFailedIssueResolver() {
        return vssComponentFailedIssueResolver;
    }

    public VssComponentIssueResolver getComponentNoneIssueResolver() {
        return vssComponentNoneIssueResolver;
    }

    public NetworkConnectionMangerServiceFactory getNetworkConnectionMangerServiceFactory() {
        return networkConnectionMangerServiceFactory;
    }

    public RestoreNetworkConnectionFactory getRestoreNetworkConnectionFactory() {
        return restoreNetworkConnectionFactory;
    }

    public FileTesterService getFileTesterService() {
        return fileTesterService;
    }

    public RestoreLocationPolicy getRestoreLocationPolicy() {
        return restoreLocationPolicy;
    }

    public RestoreAtRebootItemTracker.PerRestore getRestoreAtRebootItemTracker() {
        return restoreAtRebootItemTracker;
    }

    /**
     * Package-private so that RestoreScanConfigurationFactory.create(tracker) can attach the
     * tracker after create(); returns this for chaining.
     */
    RestoreScanConfiguration restoreAtRebootItemTracker(RestoreAtRebootItemTracker.PerRestore restoreAtRebootItemTracker) {
        this.restoreAtRebootItemTracker = restoreAtRebootItemTracker;
        return this;
    }

    /**
     * The hook run once the restore has written everything: it queues the items deferred to the
     * next reboot.
     */
    public PostRestoreHookFactory getPostRestoreHookFactory() {
        // statusText is ignored, and the hook is bound to the tracker passed to create, not to
        // this configuration's restoreAtRebootItemTracker field.
        return (statusText, tracker) -> tracker::queueItemsForRestore;
    }

    /** Builds the hook a restore runs when it has written everything. */
    @FunctionalInterface
    public interface PostRestoreHookFactory {
        PostRestoreHook create(StatusText statusText, RestoreAtRebootItemTracker.PerRestore restoreAtRebootItemTracker);
    }

    /**
     * Until this is called getRestoreLocationPolicy returns null; returns this for chaining.
     */
    public RestoreScanConfiguration restoreLocationPolicy(RestoreLocationPolicy restoreLocationPolicy) {
        this.restoreLocationPolicy = restoreLocationPolicy;
        return this;
    }
}
