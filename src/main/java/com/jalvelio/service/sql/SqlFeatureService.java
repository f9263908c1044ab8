/*
 * Exposes SQL Server backup as a selectable feature whose state lives in the shared
 * SqlModelEditor. Each node selection operation edits the editor's user layer and then persists
 * the whole rebuilt model through the helper. Server lists come from the VSS SQL writer,
 * discovered either with a fresh VSS client or read from an existing tree model, and are handed to
 * SqlServerUpdateCommand together with the editor's own server list. Restore-side loading reads
 * the model stored in a backup's metadata, recomputes its error states against that backup's VSS
 * tree, and returns it as a transfer model. Item operations and remembering throw
 * UnsupportedOperationException.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.SelectableFeatureService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.sql.Database;
import com.jalvelio.sql.Instance;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlServerUpdateCommand;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Iterables.getOnlyElement;

public class SqlFeatureService implements IdentifiableFeature, SelectableFeatureService, SqlFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlFeatureService.class);

    private final SqlModelHelper modelHelper;
    private final VolumeShadowCopyService vssService;
    private final StringResource strRes;
    private final SqlPathSupport sqlPathSupport;
    private final SqlModelEditor sqlModelEditor;
    private final SqlMetaLookup backupModelLookup;
    private final SqlErrorStateCalculator errorStateCalculator;

    public SqlFeatureService(VolumeShadowCopyService vssService, StringResource strRes,
                             SqlPathSupport sqlPathSupport, SqlModelHelper modelHelper,
                             SqlModelEditor sqlModelEditor, SqlMetaLookup backupModelLookup,
                             SqlErrorStateCalculator errorStateCalculator) {
        this.vssService = vssService;
        this.sqlPathSupport = sqlPathSupport;
        this.modelHelper = modelHelper;
        this.sqlModelEditor = sqlModelEditor;
        this.strRes = strRes;
        this.backupModelLookup = backupModelLookup;
        this.errorStateCalculator = errorStateCalculator;
    }

    public int getId() {
        return 72;
    }

    public String getInternalName() {
        return "MICROSOFT_SQL_VSS";
    }

    public boolean isSupported() {
        return vssService.isSupported();
    }

    /**
     * The setting store is ignored: enablement depends only on whether the current selection has
     * any inclusion roots.
     */
    public boolean isEnabled(SettingStore store) {
        return isEnabled();
    }

    public boolean isEnabled() {
        return !sqlModelEditor.isSelectionEmpty();
    }

    /**
     * True when VSS is unsupported or nothing is included. For example, a supported system with no
     * inclusion roots gives true.
     */
    public boolean isEmpty(SettingStore store) {
        return !isSupported() || !isEnabled();
    }

    /**
     * Runs a fresh discovery for the SQL writer class id and returns true only when the writer
     * model has exactly one instance, so zero or several instances both give false. The client is
     * closed by try-with-resources, and the token is never cancelled here.
     */
    public boolean isRunning() {
        CancellationToken cancellationToken = new CancellationToken();
        try (VssClient client = vssService.createClient(strRes)) {
            client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(SqlInfo.SQL_WRITER_CLASS_ID));
            return client.getWriterModel().getInstances().size() == 1;
        }
    }

    /**
     * Passes false as the second argument of save, whereas load passes the backup model's
     * isDefaultIncluded value in that position.
     */
    public SqlTransferModel createTransferModel(SqlModel model) {
        return modelHelper.save(model, false);
    }

    @Override
    public SqlTransferModel getTransferModel() {
        return createTransferModel(getModel());
    }

    /**
     * SQL Server keeps no remembered nodes; forgetting a node clears its selection.
     */
    @Override
    public void forgetNode(TreePath path) throws IOException {
        clearNode(path);
    }

    @Override
    public void rememberNode(TreePath path) {
        throw new UnsupportedOperationException("remember node unsupported");
    }

    @Override
    public void rememberItem(TreePath path) {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public void forgetItem(TreePath path) {
        throw new UnsupportedOperationException("forget item unsupported");
    }

    public SqlModel getModel() {
        return sqlModelEditor.build();
    }

    /**
     * Builds a separate SqlModelEditor from modelHelper.copy of the servers and a copy() of the
     * selection editor, rather than handing out the live editor's own list and selection editor.
     */
    public SqlModelEditor copyModelEditor() {
        List<Server> servers = modelHelper.copy(sqlModelEditor.getServers());
        BasicLayeredSelectionModelEditor selectionModelEditor = sqlModelEditor.getSelectionEditor().copy();
        return new SqlModelEditor(sqlPathSupport, modelHelper, servers, selectionModelEditor);
    }

    public void updateModel(VssTreeModel vssTreeModel) {
        // Does nothing when the tree has no SQL writer.
        vssTreeModel.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID).ifPresent(this::update);
    }

    private void update(VssTreeWriterModel writerModel) {
        // At most one writer instance is allowed. With zero the loop body never runs; with one,
        // the command receives the servers found in that instance's metadata.
        checkState(writerModel.getInstances().size() <= 1, "multiple sql writer instances not supported");
        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
            // getServers returns the editor's own list object, and the selection passed alongside
            // it is built at this moment.
            SqlServerUpdateCommand command = new SqlServerUpdateCommand(sqlPathSupport, sqlModelEditor.getServers(), sqlModelEditor.getSelectionEditor().build());
            command.update(SqlInfo.getServers(sqlPathSupport, instanceModel.getMetadata()));
        }
    }

    public void updateServers(List<Server> newServers) {
        sqlModelEditor.updateServers(newServers);
    }

    @Override
    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // Every node edit follows the same order: reject any filter id, edit the user layer, then
        // store the rebuilt model. If store throws, the in-memory edit has already been applied.
        checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("sql inclusion: {}", path);
        sqlModelEditor.include(path);
        saveSelection();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("sql removal: {}", path);
        sqlModelEditor.remove(path);
        saveSelection();
    }

    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("sql exclusion: {}", path);
        sqlModelEditor.exclude(path);
        saveSelection();
    }

    @Override
    public void clearNode(TreePath path) throws IOException {
        // Unlike the other node edits, there is no filter check because clear takes no filter id.
        LOGGER.debug("sql clear: {}", path);
        sqlModelEditor.clear(path);
        saveSelection();
    }

    @Override
    public void includeItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void excludeItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException();
    }

    private void saveSelection() throws IOException {
        // Persists the entire model built from the editor, not just the changed node.
        modelHelper.store(sqlModelEditor.build());
    }

    public List<Server> loadServers() {
        // Performs the same discovery as isRunning but returns the writer's servers. It goes
        // through the overload below, so an instance count other than one throws instead of
        // returning false.
        CancellationToken cancellationToken = new CancellationToken();
        try (VssClient client = vssService.createClient(strRes)) {
            client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(SqlInfo.SQL_WRITER_CLASS_ID));
            return loadServers(client.getWriterModel());
        }
    }

    public List<Server> loadServers(VssTreeModel model) {
        // A tree with no SQL writer yields an empty list. A writer with zero or several instances
        // throws IllegalStateException, because exactly one is required here, whereas update
        // tolerates zero.
        Optional<VssTreeWriterModel> writer = model.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID);
        if (!writer.isPresent()) {
            return Collections.emptyList();
        }

        VssTreeWriterModel writerModel = writer.get();
        checkState(writerModel.getInstances().size() == 1, "multiple sql writer instances not supported");
        return SqlInfo.getServers(sqlPathSupport, getOnlyElement(writerModel.getInstances()).getMetadata());
    }

    /**
     * Resets the error to empty on every server, instance and database of the given model, in
     * place. Nothing is returned or stored.
     */
    public void clearErrorStates(SqlModel model) {
        for (Server server : model.getServers()) {
            server.setError(Optional.empty());
            for (Instance instance : server.getInstances()) {
                instance.setError(Optional.empty());
                for (Database database : instance.getDatabases()) {
                    database.setError(Optional.empty());
                }
            }
        }
    }

    public byte[] toBytes(SqlModel model) throws IOException {
        return modelHelper.toBytes(model);
    }

    private Optional<SqlTransferModel> load(Optional<SqlBackupModel> backupModel, VssTreeModel backupTreeModel) {
        // Empty input gives empty output. Otherwise the stored model is loaded, its error states
        // are recomputed against the backup's VSS tree, and it is saved with the backup's
        // default-included flag.
        if (!backupModel.isPresent()) {
            return Optional.empty();
        }

        SqlBackupModel model = backupModel.get();

        SqlModel inputModel = modelHelper.load(model);
        SqlModel outputModel = errorStateCalculator.calculate(inputModel, backupTreeModel);
        return Optional.of(modelHelper.save(outputModel, model.isDefaultIncluded()));
    }

    public Optional<SqlTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        // An IOException from reading or parsing the backup metadata propagates to the caller.
        return load(backupModelLookup.findModel(backupInfo.getMetaInput()), backupInfo.getVssTreeModel());
    }

    public List<UUID> getWriterClassIds() {
        return SqlInfo.getSqlWriterClassIds();
    }
}
