/*
 * Creates one ExchangeBackupService per backup or size run, and each serves as both the backup and
 * the size service for that run. Each run freezes an input model built from featureService's
 * editor, then fills three models in turn: lastBackupModel in initializeLastBackup, domainModel in
 * update, and outputModel in backupComponentsCompleted. Precondition checks make each model
 * settable once and readable only after it is set, so those three calls must come before anything
 * that reads the models. Native database checks run only for backups whose setting store enables
 * them; size runs never run them.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.BasicVssComponentCaptionMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.exchange.model.ExchangeEntityTransform;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.selection.ExchangeFilesSelectionCheck;
import com.jalvelio.exchange.selection.ExchangeSelectionToVssSelection;
import com.jalvelio.exchange.vss.ExchangeOfflineEntityDetectorForBackup;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talrotro.exchange.check.ExchangeCheckerException;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Backup and size runs each get their own ExchangeBackupService. The model built in snap stays
 * fixed for that run; update takes the run's domain model from featureService once the run's VSS
 * tree has refreshed it.
 */
class ExchangeService implements VssService {
    private final StringResource strRes;
    private final SystemService systemService;
    private final TreePathFactory treePathFactory;
    private final ExchangeFeatureService featureService;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeMetaLookup metaLookup;
    private final ExchangeModelIO modelIO;
    private final ExchangeDatabaseCheckerService databaseCheckerService;
    /**
     * Read from the SettingStore passed to each backup run rather than once at construction, so
     * runs may differ.
     */
    private final BooleanSetting databaseChecksEnabled;
    private final VssFileDescriptorPathResolver fileDescriptorPathResolver;

    ExchangeService(StringResource strRes, SystemService systemService, TreePathFactory treePathFactory, ExchangeFeatureService featureService,
                    ExchangeVssToolkit vssToolkit, ExchangeMetaLookup metaLookup, ExchangeModelIO modelIO, BooleanSetting databaseChecksEnabled,
                    ExchangeDatabaseCheckerService databaseCheckerService, VssFileDescriptorPathResolver fileDescriptorPathResolver) {
        this.strRes = strRes;
        this.systemService = systemService;
        this.treePathFactory = treePathFactory;
        this.featureService = featureService;
        this.vssToolkit = vssToolkit;
        this.metaLookup = metaLookup;
        this.modelIO = modelIO;
        this.fileDescriptorPathResolver = fileDescriptorPathResolver;
        this.databaseCheckerService = databaseCheckerService;
        this.databaseChecksEnabled = databaseChecksEnabled;
    }

    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, SettingStore settingStore) {
        // The setting is resolved here and frozen as a plain boolean in the run object.
        return snap(databaseChecksEnabled.getValue(settingStore), customizers);
    }

    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers) {
        // Size runs hard-code false, so initialise does nothing and getVssComponentCheckFactory
        // returns the empty factory.
        return snap(false, customizers);
    }

    /**
     * The model is built now from featureService.copyModelEditor(), and this snap-time inputModel
     * is what hasSelection and the offline detector see. The domain model used for writer
     * selection arrives later through update.
     */
    private ExchangeBackupService snap(boolean databaseChecksEnabled, List<VssServiceCustomizer> customizers) {
        ExchangeModelEditor modelEditor = featureService.copyModelEditor();
        return new ExchangeBackupService(treePathFactory, vssToolkit, metaLookup, modelIO, modelEditor.build(), customizers, databaseChecksEnabled);
    }

    /**
     * Several fields here share names with the outer class's fields and hide them. Note that
     * databaseChecksEnabled is a boolean here but a BooleanSetting outside. strRes, systemService,
     * featureService, databaseCheckerService and fileDescriptorPathResolver are still read from
     * the enclosing ExchangeService, and featureService is shared by every run that
     * ExchangeService creates.
     */
    private class ExchangeBackupService implements VssBackupService, VssSizeService {
        private final TreePathFactory treePathFactory;
        private final ExchangePathSupport pathSupport;
        private final ExchangeVssToolkit vssToolkit;
        private final ExchangeMetaLookup metaLookup;
        private final ExchangeModelIO modelIO;
        private final ExchangeModel inputModel;
        private final List<VssServiceCustomizer> customizers;
        private final boolean databaseChecksEnabled;
        /**
         * A null value means initializeLastBackup has not run yet. Optional.empty() means there
         * was no previous backup input, or no model was found for it.
         */
        private Optional<ExchangeModel> lastBackupModel;
        /**
         * Both stay null until update and backupComponentsCompleted set them, in that order.
         */
        private ExchangeModel domainModel;
        private ExchangeModel outputModel;

        ExchangeBackupService(TreePathFactory treePathFactory, ExchangeVssToolkit vssToolkit, ExchangeMetaLookup metaLookup, ExchangeModelIO modelIO,
                              ExchangeModel inputModel, List<VssServiceCustomizer> customizers, boolean databaseChecksEnabled) {
            this.treePathFactory = treePathFactory;
            this.modelIO = modelIO;
            this.pathSupport = new ExchangePathSupport(treePathFactory);
            this.vssToolkit = vssToolkit;
            this.metaLookup = metaLookup;
            this.inputModel = inputModel;
            this.customizers = customizers;
            this.databaseChecksEnabled = databaseChecksEnabled;
            domainModel = null;
            outputModel = null;
        }

        public String getName() {
            return strRes.getString("exchange.product.name");
        }

        public List<UUID> getWriterIds() {
            return ImmutableList.of(ExchangeVssToolkit.WRITER_CLASS_ID);
        }

        public boolean hasSelection() {
            // Either source of selection is enough. For example, an empty input model plus one
            // non-empty customizer gives true. Only an empty model with every customizer empty (or
            // no customizers) gives false.
            return !inputModel.isSelectionEmpty() || !customizers.stream().allMatch(VssServiceCustomizer::isEmpty);
        }

        /**
         * Each of these asserts throws IllegalStateException. The paired NotYetInitialized
         * variants make the matching setter callable only once per run.
         */
        private void assertLastBackupModelInitialized() {
            Preconditions.checkState(lastBackupModel != null, "updated exchange last backup model not yet initialized");
        }

        private void assertLastBackupModelNotYetInitialized() {
            Preconditions.checkState(lastBackupModel == null, "updated exchange last backup model already initialized");
        }

        private void assertDomainModelInitialized() {
            Preconditions.checkState(domainModel != null, "updated exchange domain model not yet initialized");
        }

        private void assertDomainModelNotYetInitialized() {
            Preconditions.checkState(domainModel == null, "updated exchange domain model already initialized");
        }

        private void assertOutputModelInitialized() {
            Preconditions.checkState(outputModel != null, "updated exchange output model not yet initialized");

        }

        private void assertOutputModelNotYetInitialized() {
            Preconditions.checkState(outputModel == null, "updated exchange output model already initialized");
        }

        public void initialise() throws IOException {
            // When checks are off, databaseCheckerService is never initialised.
            if (!databaseChecksEnabled) {
                return;
            }
            try {
                databaseCheckerService.initialise();
            } catch (ExchangeCheckerException e) {
                // The checker exception is wrapped so callers see initialise fail with only
                // IOException.
                throw new IOException(e);
            }
        }

        public void initializeLastBackup(Optional<MetaInput> lastBackupInput) throws IOException {
            // Calling this a second time throws, even when the first call found nothing, because
            // the field is then non-null.
            assertLastBackupModelNotYetInitialized();
            if (lastBackupInput.isPresent()) {
                // If metaLookup finds no model for the input, the result is empty, the same as a
                // first backup. In that case updateFromLastBackup copies nothing.
                lastBackupModel = metaLookup.findModel(lastBackupInput.get()).map(modelIO::load);
            } else {
                lastBackupModel = Optional.empty();
            }
        }

        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssTreeModel,
                FileRedirectTracker fileRedirectTracker) {
            // The arguments are ignored, and the result is an empty LOCAL_FILES selection.
            return new FeatureFileSelections(FeatureType.LOCAL_FILES, new BasicLayeredSelectionModelEditor());
        }

        public boolean fsrChecks() {
            return false;
        }

        public boolean backupChecks() {
            return true;
        }

        public boolean restoreChecks() {
            return true;
        }

        public boolean enableBackupBootableSystemState() {
            return false;
        }

        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            // This needs update to have run, because the converter reads the refreshed
            // domainModel.
            assertDomainModelInitialized();
            ExchangeSelectionToVssSelection converter = new ExchangeSelectionToVssSelection(domainModel);
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            // The converter fills both editors: one with the writer selection, the other with the
            // paths whose last-modified time is ignored.
            converter.configure(vssDomainWriterEditor, ignoreLastModifiedEditor);
            return new VssWriterEditors(vssDomainWriterEditor, ignoreLastModifiedEditor);
        }

        public VssComponentCheckFactory getVssComponentCheckFactory() {
            // With checks off, no per-component checks are produced, which matches initialise
            // skipping checker setup.
            if (!databaseChecksEnabled) {
                return VssComponentCheckFactory.empty();
            }

            // The method reference is evaluated only when the factory is called, so its
            // domainModel assertion applies at that point, not here.
            return this::getVssComponentCheckMap;
        }

        /**
         * This repeats the conversion from getVssWriterEditors, then builds the writer selection
         * model. ExchangeComponentCheckFactory maps it against the VSS tree into checks keyed by
         * writer component id.
         */
        private Map<VssWriterComponentId, VssComponentCheck> getVssComponentCheckMap(VssTreeModel vssTreeModel, IssueHandler issueHandler) {
            assertDomainModelInitialized();
            ExchangeSelectionToVssSelection converter = new ExchangeSelectionToVssSelection(domainModel);
            BasicLayeredSelectionModelEditor vssDomainWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            converter.configure(vssDomainWriterEditor, ignoreLastModifiedEditor);
            BasicSelectionModel vssDomainModel = vssDomainWriterEditor.build();
            ExchangeComponentCheckFactory exchangeComponentCheckFactory = new ExchangeComponentCheckFactory(databaseCheckerService, fileDescriptorPathResolver, strRes, issueHandler);
            return exchangeComponentCheckFactory.create(vssDomainModel, vssTreeModel);
        }

        public void update(VssTreeModel vssTreeModel) {
            // update may run only once per run. A second call throws before featureService is
            // touched again.
            assertDomainModelNotYetInitialized();
            featureService.updateModel(vssTreeModel);
            // domainModel is read back from featureService after updateModel, so it holds the
            // servers and databases of this run's tree, not those of the snap-time input model.
            domainModel = featureService.getModel();
        }

        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
            // This needs update, initializeLastBackup and no earlier completion; otherwise an
            // IllegalStateException is thrown.
            assertDomainModelInitialized();
            assertLastBackupModelInitialized();
            assertOutputModelNotYetInitialized();
            // The seconds are converted to an Instant once, so every database gets the same
            // timestamp.
            Instant date = Instant.ofEpochSecond(backupDateInSeconds);
            // Servers pass through unchanged; only mailbox databases get new backup timestamps.
            outputModel = domainModel.transform(new ExchangeEntityTransform() {
                public ExchangeServer apply(ExchangeServer server) {
                    return server;
                }

                public ExchangeMailboxDatabase apply(ExchangeMailboxDatabase database) {
                    TreePath vssPath = database.getVssPath();
                    // The carry-over runs first, so databases missing from components keep their
                    // previous timestamps. Components are keyed by the database's VSS path, while
                    // the carry-over matches on getPath.
                    database = updateFromLastBackup(database);

                    if (components.containsKey(vssPath)) {
                        VssComponentCompleted completed = components.get(vssPath);
                        // On success both timestamps move to this run's date. On failure only
                        // lastOnlineBackup moves. For example, a success at T1 followed by a
                        // failure at T2 leaves lastSuccessfulBackup at T1 and lastOnlineBackup at
                        // T2, with this run's selection model.
                        if (completed.isSucceeded()) {
                            return database
                                    .lastSuccessfulBackup(Optional.of(date))
                                    .lastOnlineBackup(Optional.of(new ExchangeMailboxDatabase.OnlineState(date, completed.getSelectionModel())));
                        } else {
                            return database.lastOnlineBackup(Optional.of(new ExchangeMailboxDatabase.OnlineState(date, completed.getSelectionModel())));
                        }
                    } else {
                        return database;
                    }
                }

                private ExchangeMailboxDatabase updateFromLastBackup(ExchangeMailboxDatabase database) {
                    // Without a previous model the database is returned as is.
                    if (!lastBackupModel.isPresent()) {
                        return database;
                    }

                    // When no previous database exists at the same path, orElse returns the
                    // database unchanged.
                    Optional<ExchangeMailboxDatabase> lastDatabase = lastBackupModel.get().findForPath(database.getPath());
                    return lastDatabase.map(exchangeMailboxDatabase -> database
                                    .lastSuccessfulBackup(exchangeMailboxDatabase.getLastSuccessfulBackup())
                                    .lastOnlineBackup(exchangeMailboxDatabase.getLastOnlineBackup()))
                            .orElse(database);
                }
            });
        }

        public MetaDataItemsSource getMetaItems() {
            // Only domainModel is checked here. outputModel is checked when the lazy source
            // produces its item, so backupComponentsCompleted must run before that happens.
            assertDomainModelInitialized();
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        /**
         * The output model is serialised through featureService and stored as ExchangeModel.json.
         * Its IOException is rethrown unchecked because the lazy supplier cannot throw checked
         * exceptions.
         */
        private MetaDataItem produceOutputModelMetaItem() {
            assertOutputModelInitialized();
            try {
                byte[] data = featureService.getBytes(outputModel);
                return new MetaDataItem(treePathFactory.create("ExchangeModel.json"), data);
            } catch (IOException e) {
                throw new IllegalStateException("could not convert exchange model to bytes", e);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            assertDomainModelInitialized();
            // The selection check receives the domain model only when its selection has inclusion
            // roots; otherwise it receives empty.
            Optional<ExchangeModel> exchangeModelOptional = domainModel.getSelectionModel().hasInclusionRoots() ? Optional.of(domainModel) : Optional.empty();
            SelectionModelUnions selectionModelUnions = new SelectionModelUnions(strRes);
            return new ExchangeFilesSelectionCheck(exchangeModelOptional, vssToolkit, systemService, treePathFactory, strRes, selectionModelUnions);
        }

        /**
         * Supplied to the offline detector as a method reference, so the initialisation assertion
         * runs when the detector calls it, not when offlineForBackup is called.
         */
        private Optional<ExchangeModel> getLastBackupModel() {
            assertLastBackupModelInitialized();
            return lastBackupModel;
        }

        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            // The detector compares against the snap-time inputModel, not the domainModel set by
            // update.
            return Optional.of(new ExchangeOfflineEntityDetectorForBackup(pathSupport, vssToolkit, inputModel, this::getLastBackupModel));
        }

        public Optional<VssComponentMessageResolver> backupAdded() {
            // Each resolver is bound to the Exchange writer class id. Its resource key contains a
            // 0 placeholder, which suggests one argument.
            return Optional.of(new BasicVssComponentCaptionMessageResolver(strRes, ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.backup.added"));
        }

        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.of(new BasicVssComponentCaptionMessageResolver(strRes, ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.backup.succeeded"));
        }

        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.of(new BasicVssComponentIssueResolver(ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.backup.failed"));
        }
    }
}
