/*
 * Adapts the SQL Server writer to the VSS backup flow by handing out one SqlBackupService per
 * backup or size run, built from a model snapshot taken from SqlFeatureService. Each
 * SqlBackupService moves through three model states: the input model from the snapshot, a domain
 * model built in update from servers found in the VSS tree plus the customizers, and an output
 * model fixed when backup components complete. Calls must come in order: update first, then writer
 * editors, selection checks and meta items, then backupComponentsCompleted before the lazy meta
 * item is read. Each stage checks its state and throws IllegalStateException when called out of
 * order.
 */
package com.jalvelio.service.sql;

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
import com.jalvelio.common.vss.BasicVssComponentIdMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlFilesSelectionCheckFactory;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlOfflineEntityDetectorForBackup;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlSelectionToVssSelection;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds the collaborators that every SqlBackupService it creates uses through the enclosing
 * instance: the feature service for loading, updating and serialising models, plus path and string
 * helpers.
 */
class SqlService implements VssService {

    private final SqlFeatureService sqlFeatureService;
    private final SqlFilesSelectionCheckFactory sqlFilesSelectionCheckFactory;
    private final TreePathFactory treePathFactory;
    private final SqlPathSupport pathSupport;
    private final StringResource strRes;

    SqlService(
            SqlFeatureService sqlFeatureService,
            SqlFilesSelectionCheckFactory sqlFilesSelectionCheckFactory,
            TreePathFactory treePathFactory,
            StringResource strRes
    ) {
        this.sqlFeatureService = sqlFeatureService;
        this.sqlFilesSelectionCheckFactory = sqlFilesSelectionCheckFactory;
        this.treePathFactory = treePathFactory;
        // A single SqlPathSupport is built from the injected factory and shared by the writer
        // selection mapping and the offline entity detector.
        this.pathSupport = new SqlPathSupport(treePathFactory);
        this.strRes = strRes;
    }

    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, SettingStore settingStore) {
        return snap(customizers);
    }

    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers) {
        return snap(customizers);
    }

    /**
     * The model built here becomes the input model, which only hasSelection reads; the writer
     * selection is later driven by the domain model that update builds.
     */
    private SqlBackupService snap(List<VssServiceCustomizer> customizers) {
        SqlModelEditor modelEditor = sqlFeatureService.copyModelEditor();
        return new SqlBackupService(
                modelEditor.build(),
                customizers
        );
    }

    /**
     * Serves as both backup and size service, so a size run gets the same selection logic as a
     * backup run.
     */
    private class SqlBackupService implements VssBackupService, VssSizeService {

        /**
         * Stays null until update runs, and can be set only once; most later steps assert it is
         * present.
         */
        private SqlModel domainModel;
        /**
         * Set once in backupComponentsCompleted to the domain model instance itself, and read only
         * by the lazily produced meta item.
         */
        private SqlModel outputModel;
        private final SqlModel inputModel;
        private final List<VssServiceCustomizer> customizers;

        SqlBackupService(SqlModel inputModel, List<VssServiceCustomizer> customizers) {
            this.customizers = customizers;
            this.inputModel = inputModel;
            this.domainModel = null;
            this.outputModel = null;
        }

        @Override
        public String getName() {
            return strRes.getString("ui.microsoft.sql.server");
        }

        @Override
        public List<UUID> getWriterIds() {
            return ImmutableList.of(SqlInfo.SQL_WRITER_CLASS_ID);
        }

        @Override
        public boolean hasSelection() {
            // True when the snapshot has a selection or at least one customizer is not empty. With
            // no customizers, allMatch over an empty stream is true, so the result rests on the
            // model alone; an empty model plus one non-empty customizer gives true.
            return !inputModel.isSelectionEmpty() ||
                    !customizers.stream().allMatch(VssServiceCustomizer::isEmpty);
        }

        /**
         * These four guards use Guava's checkState, so a call out of order fails with
         * IllegalStateException carrying the given message.
         */
        private void assertDomainModelInitialized() {
            Preconditions.checkState(domainModel != null, "updated sql domain model not yet initialized");
        }

        private void assertDomainModelNotYetInitialized() {
            Preconditions.checkState(domainModel == null, "updated sql domain model already initialized");
        }

        private void assertOutputModelInitialized() {
            Preconditions.checkState(outputModel != null, "updated sql output model not yet initialized");
        }

        private void assertOutputModelNotYetInitialized() {
            Preconditions.checkState(outputModel == null, "updated sql output model already initialized");
        }

        @Override
        public void initialise() throws IOException {
        }

        @Override
        public void initializeLastBackup(Optional<MetaInput> lastBackupInput) {
        }

        @Override
        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssTreeModel,
                FileRedirectTracker fileRedirectTracker) {
            // SQL contributes no plain file selections: each call returns a new LOCAL_FILES
            // selection around a freshly created editor with nothing added to it.
            return new FeatureFileSelections(FeatureType.LOCAL_FILES, new BasicLayeredSelectionModelEditor());
        }

        @Override
        public boolean fsrChecks() {
            return false;
        }

        @Override
        public boolean backupChecks() {
            return true;
        }

        @Override
        public boolean restoreChecks() {
            return true;
        }

        @Override
        public boolean enableBackupBootableSystemState() {
            return false;
        }

        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            // Needs update to have run, because the writer selection is computed from the domain
            // model.
            assertDomainModelInitialized();
            SqlSelectionToVssSelection sqlSelection = new SqlSelectionToVssSelection(
                    pathSupport,
                    strRes,
                    domainModel,
                    true,
                    false
            );
            BasicLayeredSelectionModelEditor vssSqlWriterEditor = new BasicLayeredSelectionModelEditor();
            BasicLayeredSelectionModelEditor ignoreLastModifiedEditor = new BasicLayeredSelectionModelEditor();
            // configure fills both new editors at once: one with the SQL writer selection and one
            // with the entries for which last-modified data is ignored; both go back together.
            sqlSelection.configure(issueHandler, vssSqlWriterEditor, ignoreLastModifiedEditor);
            return new VssWriterEditors(vssSqlWriterEditor, ignoreLastModifiedEditor);
        }

        @Override
        public void update(VssTreeModel vssTreeModel) {
            // A second update on the same service throws, so the domain model reflects exactly one
            // scan of the VSS tree.
            assertDomainModelNotYetInitialized();
            List<Server> servers = sqlFeatureService.loadServers(vssTreeModel);
            // Servers are pushed into the feature service before copyModelEditor is called, so the
            // copy is taken after the refresh and the customizers then apply on top of it.
            sqlFeatureService.updateServers(servers);
            SqlModelEditor sqlModelEditor = VssServiceCustomizer.apply(
                    customizers,
                    sqlFeatureService.copyModelEditor()
            );
            domainModel = sqlModelEditor.build();
        }

        @Override
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
            assertDomainModelInitialized();
            assertOutputModelNotYetInitialized();
            // The output model is the very domain model instance; the completion time and
            // component map do not change it.
            outputModel = domainModel;
        }

        @Override
        public MetaDataItemsSource getMetaItems() {
            assertDomainModelInitialized();
            // The item comes from a supplier, so the output-model check runs when the source
            // invokes it rather than here; invoking it before backupComponentsCompleted throws.
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        private MetaDataItem produceOutputModelMetaItem() {
            assertOutputModelInitialized();
            try {
                byte[] data = sqlFeatureService.toBytes(outputModel);
                return new MetaDataItem(treePathFactory.create("SqlModel.json"), data);
            } catch (IOException ex) {
                // A serialisation failure is rethrown as IllegalStateException with the
                // IOException kept as its cause.
                throw new IllegalStateException("could not convert sql model to bytes", ex);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            assertDomainModelInitialized();
            // An empty domain selection is passed as Optional.empty, so the factory receives a
            // model only when something is actually selected.
            return sqlFilesSelectionCheckFactory.createCheck(
                    domainModel.isSelectionEmpty()
                            ? Optional.empty()
                            : Optional.of(domainModel)
            );
        }

        @Override
        public VssComponentCheckFactory getVssComponentCheckFactory() {
            return VssComponentCheckFactory.empty();
        }

        @Override
        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            // Offline checks for backup use an SQL-specific detector built on the shared path
            // support.
            return Optional.of(new SqlOfflineEntityDetectorForBackup(pathSupport));
        }

        @Override
        public Optional<VssComponentMessageResolver> backupAdded() {
            // The three resolvers below all match components by the SQL writer class id, differing
            // only in the string key reported for added, succeeded and failed database backups.
            return Optional.of(
                    new BasicVssComponentIdMessageResolver(
                            strRes,
                            SqlInfo.SQL_WRITER_CLASS_ID,
                            "sql.database.0.backup.added"
                    )
            );
        }

        @Override
        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.of(
                    new BasicVssComponentIdMessageResolver(
                            strRes,
                            SqlInfo.SQL_WRITER_CLASS_ID,
                            "sql.database.0.backup.succeeded"
                    )
            );
        }

        @Override
        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.of(
                    new BasicVssComponentIssueResolver(
                            SqlInfo.SQL_WRITER_CLASS_ID,
                            "sql.database.0.backup.failed"
                    )
            );
        }
    }
}
