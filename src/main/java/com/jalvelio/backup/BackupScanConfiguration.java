/*
 * Gathers what a backup scan needs and builds its selection models from VSS writer data.
 * getScanSelectionModel merges the account's file selections, the enabled file services, the
 * VSS-derived selection and the customizers into three models: files, last-modified overrides and
 * offline. The live writer model is fetched once and cached. Later steps depend on call order: the
 * live model must exist before configureFeatures or checksOnBackup, getScanSelectionModel may run
 * only once and must come before getPerComponentFileSelectionModels, and configureFeatures must
 * come before getMetaDataItems.
 */
package com.jalvelio.backup;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Pair;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.scan.ScanConfiguration;
import com.jalvelio.scan.ScanSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.GeneralVssException;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base implementation of the ScanConfiguration interface for a backup scan
 */
public class BackupScanConfiguration implements ScanConfiguration
{
    /**
     * Used only for the debug lines around the VSS feature selection checks.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupScanConfiguration.class);

    private final UUID accountId;
    private final BackupScanConfigurationSupport support;
    private final ScanSelectionModelEditorFunction fileSelectionModelEditorFunction;

    private final VssComponentCheckFactory vssComponentCheckFactory;
    private final SelectionModelEditorFunction overrideLastModifiedSelectionFunction;
    private final Iterable<FileSelectionEditorService> enabledFileSelectionServices;
    private final VssComponentMessageResolver vssComponentAddedMessageResolver;
    /**
     * Both customizer lists start empty and are replaced wholesale by their setters. They are read
     * only while getScanSelectionModel runs, so setting them afterwards does not change a model
     * already built.
     */
    private final List<SelectionModelCustomizer> fileSelectionModelCustomizers;
    private final List<SelectionModelCustomizer> offlineSelectionModelCustomizers;
    private final VssComponentMessageResolver vssComponentSuccessMessageResolver;
    private final VssComponentIssueResolver vssComponentFailedIssueResolver;
    private final VssComponentsCompletedHandler vssComponentsCompletedHandler;
    private final Set<MetaDataItem> metaDataItemSet;
    private final BackupVssServiceConfigurator features;
    private final VssSelectionModelCheckListFactory vssFeatureInclusionCheckListFactory;
    private final VssBackupSpec vssBackupSpecification;
    private final NetworkCredentialsManager networkCredentialsManager;
    private final Optional<LocalNetworkConfigurationService> localNetworkConfigurationService;
    private final IssueHandler issueHandler;

    /**
     * Set by configureFileSelectionModelWithVssSelection; a non-null value also marks that the
     * scan selection model has been built.
     */
    private VssSelectionToFileSelection vssSelectionToFileSelection;
    /**
     * Filled lazily from the support object and then reused.
     */
    private List<VssWriterComponentId> explicitlyIncludedComponents;
    /**
     * Writer model cached from the first VssClient asked; configureFeatures and checksOnBackup
     * both require it.
     */
    private VssTreeModel liveModel;
    /**
     * featuresConfigured and metaDataItemsSource are set together by configureFeatures and guard
     * getMetaDataItems.
     */
    private boolean featuresConfigured = false;
    private MetaDataItemsSource metaDataItemsSource = null;

    public BackupScanConfiguration(UUID accountId,
            BackupScanConfigurationSupport support,
            ScanSelectionModelEditorFunction fileSelectionModelEditorFunction,
            SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
            Iterable<FileSelectionEditorService> enabledFileSelectionServices,
            VssComponentMessageResolver vssComponentAddedMessageResolver,
            VssComponentMessageResolver vssComponentSuccessMessageResolver,
            VssComponentIssueResolver vssComponentFailedIssueResolver,
            VssComponentsCompletedHandler vssComponentsCompletedHandler,
            Set<MetaDataItem> metaDataItemsSet,
            BackupVssServiceConfigurator features,
            VssBackupSpec vssBackupSpecification,
            VssSelectionModelCheckListFactory vssFeatureInclusionCheckListFactory,
            VssComponentCheckFactory vssComponentCheckFactory,
            NetworkCredentialsManager networkCredentialsManager,
            Optional<LocalNetworkConfigurationService> localNetworkConfigurationService,
            IssueHandler issueHandler)

    {
        this.accountId = accountId;
        this.support = support;
        this.fileSelectionModelEditorFunction = fileSelectionModelEditorFunction;
        this.overrideLastModifiedSelectionFunction = overrideLastModifiedSelectionFunction;
        this.enabledFileSelectionServices = enabledFileSelectionServices;
        this.vssComponentAddedMessageResolver = vssComponentAddedMessageResolver;
        this.networkCredentialsManager = networkCredentialsManager;
        this.localNetworkConfigurationService = localNetworkConfigurationService;
        this.issueHandler = issueHandler;
        // Fresh mutable lists owned by this object, so the setters can clear and refill them.
        this.fileSelectionModelCustomizers = Lists.newArrayList();
        this.offlineSelectionModelCustomizers = Lists.newArrayList();
        this.vssBackupSpecification = vssBackupSpecification;
        this.vssComponentSuccessMessageResolver = vssComponentSuccessMessageResolver;
        this.vssComponentFailedIssueResolver = vssComponentFailedIssueResolver;
        this.vssComponentsCompletedHandler = vssComponentsCompletedHandler;
        this.metaDataItemSet = metaDataItemsSet;
        this.features = features;
        this.vssFeatureInclusionCheckListFactory = vssFeatureInclusionCheckListFactory;
        this.vssComponentCheckFactory = vssComponentCheckFactory;
    }

    VssClient createVssClient()
    {
        return support.createVssClient();
    }

    public UUID[] getSelectedWriterClassIds()
    {
        return support.getSelectedWriterClassIds();
    }

    /**
     * Fetches the writer model on the first call only. After that, the cached model is returned
     * even if a different client is passed.
     */
    VssTreeModel getLiveWriterModel(VssClient vssClient)
    {
        if (liveModel == null)
        {
            liveModel = vssClient.getWriterModel();
        }
        return liveModel;
    }

    void configureFeatures(Optional<BackupInfo> lastBackup) throws IOException
    {
        Preconditions.checkState(liveModel != null, "live model must have been initialized");

        // With no previous backup, the feature configurator gets an empty Optional in place of
        // prior meta input.
        metaDataItemsSource = features.configure(liveModel, lastBackup.map(BackupInfo::getMetaInput));
        featuresConfigured = true;
    }

    @Override
    public ScanSelectionModel getScanSelectionModel(VssClient vssClient,
            Iterable<Volume> volumes,
            IssueHandler issueHandler,
            CancellationToken cancellationToken)
    {
        // The field checked here is set during the VSS merge below, so a second call fails at once
        // instead of merging again.
        Preconditions.checkState(vssSelectionToFileSelection == null, "scan selection model may only be created once");

        VssTreeModel liveModel = getLiveWriterModel(vssClient);

        BasicLayeredSelectionModelEditor filesSelectionModelEditor
                = fileSelectionModelEditorFunction.apply(Optional.of(accountId), volumes);

        // This build is taken before the services, VSS and customizers change the editor, so the
        // feature checks see only the account's own selections.
        SelectionModel fileSelectionModel = filesSelectionModelEditor.build();
        checkFileSelectionModel(liveModel, fileSelectionModel, issueHandler);
        enabledFileSelectionServices.forEach(service -> service.applyFileSelections(filesSelectionModelEditor,
                volumes,
                liveModel));

        BasicLayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor
                = new BasicLayeredSelectionModelEditor();
        // Override rules go into their own editor so they stay apart from the file selection.
        overrideLastModifiedSelectionFunction.apply(overrideLastModifiedSelectionModelEditor);

        // Runs after the enabled services and before the customizers, so the customizers see the
        // merged selection and can adjust it.
        configureFileSelectionModelWithVssSelection(liveModel,
                filesSelectionModelEditor,
                overrideLastModifiedSelectionModelEditor);

        for (SelectionModelCustomizer customizer : fileSelectionModelCustomizers)
        {
            customizer.apply(filesSelectionModelEditor);
        }

        BasicLayeredSelectionModelEditor offlineSelectionModelEditor
                = new BasicLayeredSelectionModelEditor();
        // With no offline customizers, this editor stays untouched and the offline model is
        // whatever an empty editor builds.
        for (SelectionModelCustomizer customizer : offlineSelectionModelCustomizers)
        {
            customizer.apply(offlineSelectionModelEditor);
        }

        // The file model is built again here, so it includes the service, VSS and customizer
        // changes that the earlier build lacked.
        return new ScanSelectionModel(filesSelectionModelEditor.build(),
                overrideLastModifiedSelectionModelEditor.build(),
                Collections.singletonList(offlineSelectionModelEditor.build()));
    }

    private void checkFileSelectionModel(VssTreeModel liveModel,
            SelectionModel scanSelectionModel,
            IssueHandler issueHandler)

    {
        // Nothing is checked when the selection has no inclusion roots or when the factory
        // supplies no checks; each check may report through the issue handler.
        if (!scanSelectionModel.hasInclusionRoots())
        {
            return;
        }

        List<VssSelectionModelCheck> checkList = vssFeatureInclusionCheckListFactory.createCheckList();
        if (checkList.isEmpty())
        {
            return;
        }

        LOGGER.debug("Running vss feature selection checks");
        checkList.forEach(featureCheck -> featureCheck.check(scanSelectionModel, liveModel, issueHandler));
        LOGGER.debug("Completed vss feature selection checks");
    }

    private void configureFileSelectionModelWithVssSelection(VssTreeModel liveModel,
            LayeredSelectionModelEditor editor,
            LayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor)

    {
        // Assigning this field makes later getScanSelectionModel calls fail and enables
        // getPerComponentFileSelectionModels.
        vssSelectionToFileSelection
                = support.createVssSelectionToFileSelectionConfigurator(VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED);
        vssSelectionToFileSelection.configure(editor,
                overrideLastModifiedSelectionModelEditor,
                liveModel);
    }

    /**
     * Replaces the current list. The elements are copied in, so items added to the iterable later
     * are not seen here.
     */
    public void setFileSelectionModelCustomizers(Iterable<SelectionModelCustomizer> customizers)
    {
        fileSelectionModelCustomizers.clear();
        Iterables.addAll(fileSelectionModelCustomizers, customizers);
    }

    public void setOfflineSelectionModelCustomizers(Iterable<SelectionModelCustomizer> customizers)
    {
        offlineSelectionModelCustomizers.clear();
        Iterables.addAll(offlineSelectionModelCustomizers, customizers);
    }

    List<VssWriterComponentId> getExplicitlyIncludedComponents(VssClient vssClient)
    {
        // Computed once from the live writer model, and the first call also fetches that model if
        // needed. A null result from the support object would be looked up again on the next call.
        if (explicitlyIncludedComponents == null)
        {
            explicitlyIncludedComponents = support.getExplicitlyIncludedComponents(getLiveWriterModel(vssClient));
        }
        return explicitlyIncludedComponents;
    }

    Iterable<InclusionModel> checksOnBackup(Iterable<VssWriterComponentId> explicitlyIncludedComponents,
            IssueHandler issueHandler)
            throws GeneralVssException
    {
        // Needs the live model cached by getLiveWriterModel, either directly or through
        // getScanSelectionModel or getExplicitlyIncludedComponents.
        Preconditions.checkState(liveModel != null, "live model must have been initialized");
        return support.checksOnBackup(liveModel, explicitlyIncludedComponents, issueHandler);
    }

    Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint)

    {
        Preconditions.checkState(vssSelectionToFileSelection != null, "scan selection model must be created");
        return vssSelectionToFileSelection.getPerComponentFileSelectionModels(mountPoint);
    }

    VssComponentMessageResolver getVssComponentAddedMessageResolver()
    {
        return vssComponentAddedMessageResolver;
    }

    public VssComponentMessageResolver getComponentSuccessMessageResolver()
    {
        return vssComponentSuccessMessageResolver;
    }

    VssComponentIssueResolver getComponentFailedIssueResolver()
    {
        return vssComponentFailedIssueResolver;
    }

    Iterable<MetaDataItem> getMetaDataItems()
    {
        // Reached only after configureFeatures has stored the meta data source.
        if (!featuresConfigured)
        {
            throw new IllegalStateException("features must be configured");
        }
        // Adds the source's items to the set passed to the constructor and returns that same set,
        // so it grows across calls. Because it is a set, an item already present is not added
        // twice.
        metaDataItemsSource.getMetaDataItems().forEach(metaDataItemSet::add);
        return metaDataItemSet;
    }

    VssComponentsCompletedHandler getComponentsCompletedHandler()
    {
        return vssComponentsCompletedHandler;
    }

    VssComponentCheckFactory getVssComponentCheckFactory()
    {
        return vssComponentCheckFactory;
    }

    VssBackupSpec getVssBackupSpecification()
    {
        return vssBackupSpecification;
    }

    public NetworkCredentialsManager getNetworkCredentialsManager()
    {
        return networkCredentialsManager;
    }

    public Optional<LocalNetworkConfigurationService> getLocalNetworkConfigurationService()
    {
        return localNetworkConfigurationService;
    }

    public IssueHandler getIssueHandler()
    {
        return issueHandler;
    }
}
