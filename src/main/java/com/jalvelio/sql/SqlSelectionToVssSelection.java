/*
 * Copies the user's SQL selection into VSS component selections. For each database of each
 * instance on each server, an included database becomes an inclusion on the primary layer. A
 * database with its own Exclusion rule becomes an exclusion on the secondary layer. Both layered
 * editors receive identical changes. An optional pre-check fails with a fatal issue and an
 * exception when a selected default-instance database would share its VSS path with a named
 * instance. Databases carrying an error can be skipped when the filter flag is set.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSelectionToVssSelection {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlSelectionToVssSelection.class);
    private final SqlPathSupport sqlPathSupport;
    private final StringResource strRes;
    private final SqlModel sqlModel;
    private final BasicSelectionModel sqlSelectionModel;
    /**
     * When true, configure runs the conflict check before any editor is touched, so a conflict
     * leaves both editors unchanged.
     */
    private final boolean checkForConflicts;
    /**
     * When true, databases whose getError() is present are skipped, so they are neither included
     * nor excluded in the VSS selection.
     */
    private final boolean filterOutDatabasesWithErrors;

    public SqlSelectionToVssSelection(SqlPathSupport sqlPathSupport, StringResource strRes, SqlModel sqlModel,
            boolean checkForConflicts, boolean filterOutDatabasesWithErrors) {
        this.sqlPathSupport = sqlPathSupport;
        this.strRes = strRes;
        this.sqlModel = sqlModel;
        this.sqlSelectionModel = sqlModel.getSelectionModel();
        this.checkForConflicts = checkForConflicts;
        this.filterOutDatabasesWithErrors = filterOutDatabasesWithErrors;
    }

    public void configure(IssueHandler issueHandler, LayeredSelectionModelEditor editor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
        // Every server is checked before configuring begins, and the first server with a conflict
        // throws, which ends the loop.
        if (this.checkForConflicts) {
            for (Server server : this.sqlModel.getServers()) {
                this.failIfInstanceHasDatabaseWhichConflictsWithNamedInstance(issueHandler, server);
            }
        }
        for (Server server : this.sqlModel.getServers()) {
            for (Instance instance : server.getInstances()) {
                this.configureDatabases(editor, disabledUnchangedOptimizationEditor, server, instance);
            }
        }
    }

    /**
     * Returns the first instance whose name is null or empty. A server without one yields an empty
     * Optional and skips the conflict check.
     */
    private Optional<Instance> getDefaultInstance(Server server) {
        for (Instance instance : server.getInstances()) {
            if (!this.sqlPathSupport.isDefaultInstance(instance)) {
                continue;
            }
            return Optional.of(instance);
        }
        return Optional.empty();
    }

    // A selected database on the default instance maps to the same VSS path as a named instance of that name.
    private void failIfInstanceHasDatabaseWhichConflictsWithNamedInstance(IssueHandler issueHandler, Server server) {
        Optional<Instance> defaultInstanceOptional = this.getDefaultInstance(server);
        if (!defaultInstanceOptional.isPresent()) {
            return;
        }
        // Conflicts are counted so that each one on this server is reported to the handler and
        // logged before a single exception is thrown.
        int count = 0;
        Instance defaultInstance = defaultInstanceOptional.get();
        for (Database database : defaultInstance.getDatabases()) {
            // Only databases whose inclusion result is Yes are checked; any other result skips
            // them.
            if (this.sqlSelectionModel.isIncluded(new SelectionNode(
                    this.sqlPathSupport.getSqlDatabasePath(server, defaultInstance, database))) != InclusionResult.Yes) {
                continue;
            }
            TreePath databaseComponentPath = this.sqlPathSupport.getVssDatabasePath(server, defaultInstance, database);
            for (Instance instance : server.getInstances()) {
                if (this.sqlPathSupport.isDefaultInstance(instance)) {
                    continue;
                }
                TreePath instanceLogicalPath = this.sqlPathSupport.getVssInstanceLogicalPath(server, instance);
                // For example, default-instance database "sales" on "srv" gives writer
                // id/srv/sales, which equals the path of a named instance "sales", so it is a
                // conflict.
                if (!databaseComponentPath.equals(instanceLogicalPath)) {
                    continue;
                }
                Issue issue = Issue.fatal(
                        "database.0.on.default.sql.server.instance.conflicts.with.named.instance.1",
                        new String[] { database.getName(), instance.getName() });
                issueHandler.handle(issue);
                LOGGER.error(issue.format(this.strRes));
                ++count;
            }
        }
        // The exception message comes from the string resource, while the per-database details
        // have already gone through the issue handler and the log.
        if (count > 0) {
            throw new SqlServerDefaultInstanceDatabaseConflictsWithNamedInstanceException(
                    this.strRes.getString("detected.a.sql.server.default.instance.database.which.conflicts.with.a.named.instance"));
        }
    }

    private void configureDatabases(LayeredSelectionModelEditor editor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, Server server, Instance instance) {
        for (Database database : instance.getDatabases()) {
            if (this.filterOutDatabasesWithErrors && database.getError().isPresent()) {
                continue;
            }
            TreePath databasePath = this.sqlPathSupport.getSqlDatabasePath(server, instance, database);
            TreePath componentPath = this.sqlPathSupport.getVssDatabasePath(server, instance, database);
            this.selectDatabase(editor, disabledUnchangedOptimizationEditor, databasePath, componentPath);
        }
    }

    private void selectDatabase(LayeredSelectionModelEditor editor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath databasePath,
            TreePath databaseComponentPath) {
        SelectionNode selectionNode = new SelectionNode(databasePath);
        InclusionResult inclusionResult = this.sqlSelectionModel.isIncluded(selectionNode);
        // Only an inclusion result of Yes adds an inclusion, and both editors receive the same
        // change at the PrimaryFeature authority.
        if (inclusionResult == InclusionResult.Yes) {
            editor.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
            disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature)
                    .includeNode(databaseComponentPath);
        } else {
            // Otherwise an exclusion is written only when the node has its own rule of type
            // Exclusion. A database with no selection state or no rule type leaves both editors
            // untouched.
            this.sqlSelectionModel.getSelectionState(selectionNode)
                    .ifPresent(state -> state.getRuleType().ifPresent(type -> {
                if (type.equals(NodeRuleType.Exclusion)) {
                    editor.getLayerEditor(Authority.SecondaryFeature).excludeNode(databaseComponentPath);
                    disabledUnchangedOptimizationEditor.getLayerEditor(Authority.SecondaryFeature)
                            .excludeNode(databaseComponentPath);
                }
            }));
        }
    }
}
