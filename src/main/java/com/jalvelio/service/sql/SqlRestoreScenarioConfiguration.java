/*
 * Configures a restore of SQL databases from a VSS backup. configure loads the backed-up SQL
 * model, keeping only the databases its stored selection includes, and computes error states
 * against the backup's VSS tree. It then hands the result to SqlSelectionToVssSelection, which
 * fills the restore selection editors. The SQL writer class id is the only selected writer, and
 * the message resolvers use "sql.database.0.restore.*" string keys for the added, succeeded,
 * failed and none outcomes.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.BasicVssComponentIdMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlInfo;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlOfflineEntityDetectorForRestore;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.sql.SqlSelectionToVssSelection;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

class SqlRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {

    private final SqlPathSupport sqlPathSupport;
    private final SqlModelHelper sqlModelHelper;
    /**
     * The backed-up SQL model whose stored selection decides which databases can be restored.
     */
    private final SqlBackupModel backupModel;
    private final SqlErrorStateCalculator errorStateCalculator;
    /**
     * The caller's restore selection, attached to the filtered model before error states are
     * calculated.
     */
    private final SelectionModel selectionModel;
    private final StringResource strRes;
    private final BackupInfo backupInfo;

    SqlRestoreScenarioConfiguration(
            SqlPathSupport sqlPathSupport,
            SqlModelHelper sqlModelHelper,
            SqlBackupModel backupModel,
            SelectionModel selectionModel,
            StringResource strRes,
            BackupInfo backupInfo,
            SqlErrorStateCalculator errorStateCalculator) {
        this.sqlPathSupport = sqlPathSupport;
        this.sqlModelHelper = sqlModelHelper;
        this.backupModel = backupModel;
        this.selectionModel = selectionModel;
        this.strRes = strRes;
        this.backupInfo = backupInfo;
        this.errorStateCalculator = errorStateCalculator;
    }

    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        // Offline detection is built from the SQL path support, so it works on the same SQL tree
        // paths as the selection.
        return new SqlOfflineEntityDetectorForRestore(sqlPathSupport);
    }

    @Override
    public void configure(IssueHandler issueHandler,
                          BasicLayeredSelectionModelEditor vssSelectionModelForRestore,
                          LayeredSelectionModelEditor disabledLastModifiedOptimizationEditor) throws IOException {
        // Filtering happens first, so error states are computed only for databases that the backup
        // actually included.
        SqlModel inputModel = sqlModelHelper.loadAndFilter(backupModel, selectionModel);
        SqlModel outputModel = errorStateCalculator.calculate(inputModel, backupInfo.getVssTreeModel());
        SqlSelectionToVssSelection converter = new SqlSelectionToVssSelection(
                sqlPathSupport, strRes, outputModel, false, true);
        // The converter writes the VSS rules into the restore editor and the last-modified
        // optimization editor it receives here; it does not create editors of its own.
        converter.configure(issueHandler, vssSelectionModelForRestore, disabledLastModifiedOptimizationEditor);
    }

    @Override
    public Iterable<UUID> getSelectedWriterClassIds() {
        // Restore is limited to exactly one VSS writer, the SQL writer.
        return Collections.singletonList(SqlInfo.SQL_WRITER_CLASS_ID);
    }

    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        return new BasicVssComponentIdMessageResolver(
                strRes, SqlInfo.SQL_WRITER_CLASS_ID, "sql.database.0.restore.added");
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        // Subcomponent additions produce no messages; only component-level events are reported.
        return VssSubcomponentMessageResolver.empty();
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return new BasicVssComponentIdMessageResolver(
                strRes, SqlInfo.SQL_WRITER_CLASS_ID, "sql.database.0.restore.succeeded");
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {
        // The failed and none resolvers are issue resolvers built without the string resource,
        // unlike the added and succeeded message resolvers.
        return new BasicVssComponentIssueResolver(SqlInfo.SQL_WRITER_CLASS_ID, "sql.database.0.restore.failed");
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        return new BasicVssComponentIssueResolver(SqlInfo.SQL_WRITER_CLASS_ID, "sql.database.0.restore.none");
    }
}
