/*
 * Reports where a file selection overlaps files that the SQL VSS writer already covers. check
 * finds the SQL writer in the VSS tree and requires exactly one writer instance. For that instance
 * it builds a VSS component selection from an inverted SQL model, which includes every server and
 * excludes the nodes the user selected. It then turns the enabled components of that selection
 * into a file include/exclude model and passes both file models to SelectionModelUnions with the
 * two message keys. The disabledIgnoreLastModified editor is filled by the SQL-to-VSS step and
 * read by the file step, so those two steps must run in that order.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssUnsupportedFeatureException;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlFilesSelectionCheck implements VssSelectionModelCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(SqlFilesSelectionCheck.class);

  /**
   * When present, the servers and user selection come from this model; when empty, the servers are
   * rebuilt from the writer's metadata components.
   */
  private final Optional<SqlModel> domainModel;

  private final SystemService systemService;

  private final TreePathFactory treePathFactory;

  private final StringResource strRes;

  /**
   * Shared by createVssSelectionModel, which configures it, and createVssFileSelectionModel, which
   * builds and configures it again; it lives as long as this instance, so its content carries over
   * between calls to check.
   */
  private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor = new BasicLayeredSelectionModelEditor();

  private final SqlPathSupport sqlPathSupport;

  private final SqlModelFunctions sqlModelFunctions;

  private final SelectionModelUnions unions;

  /**
   * Item key and node key handed to reportUnions for overlaps found on files and on folders
   * respectively.
   */
  public static final String itemUnionKey = "sql.file.0.can.be.backed.up.more.consistently.through.sql";

  private static final String nodeUnionKey = "sql.folder.0.can.be.backed.up.more.consistently.through.sql";

  /**
   * Constructor, takes model and structure info as arguments
   */
  public SqlFilesSelectionCheck(Optional<SqlModel> domainModel, SystemService systemService, TreePathFactory treePathFactory,
      StringResource strRes, SqlModelFunctions sqlModelFunctions, SelectionModelUnions unions) {
    // Each of these four fails with a NullPointerException naming the argument; sqlModelFunctions
    // and unions are stored as given.
    Preconditions.checkNotNull(domainModel, "domainModel");
    Preconditions.checkNotNull(systemService, "systemService");
    Preconditions.checkNotNull(treePathFactory, "treePathFactory");
    Preconditions.checkNotNull(strRes, "strRes");
    this.domainModel = domainModel;
    this.systemService = systemService;
    this.treePathFactory = treePathFactory;
    this.strRes = strRes;
    // Path support is built here from the same factory, so paths from the SQL model and paths from
    // the VSS tree share one path factory.
    sqlPathSupport = new SqlPathSupport(treePathFactory);
    this.sqlModelFunctions = sqlModelFunctions;
    this.unions = unions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<UUID> getWriterId() {
    return Optional.of(SqlInfo.SQL_WRITER_CLASS_ID);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void check(SelectionModel fileSelectionModel, VssTreeModel vssTreeModel, IssueHandler issueHandler) {
    // Without an SQL writer in the scanned tree there is nothing to compare against, so no issue
    // is reported.
    Optional<VssTreeWriterModel> sqlWriter = vssTreeModel.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID);
    if (!sqlWriter.isPresent()) {
      return;
    }
    VssTreeWriterModel writerModel = sqlWriter.get();
    // Throws IllegalStateException for zero or for several instances, so the loop below runs
    // exactly once.
    Preconditions.checkState(writerModel.getInstances().size() == 1, "multiple sql writer instances not supported");
    for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
      check(fileSelectionModel, instanceModel, issueHandler);
    }
  }

  /**
   * Perform selection model union check.
   */
  private void check(SelectionModel fileSelectionModel, VssTreeWriterInstanceModel instanceModel, IssueHandler issueHandler) {
    // Must come before the next line, because building the VSS selection fills the shared
    // disabledIgnoreLastModified editor that the file conversion reads.
    BasicSelectionModel vssSelectionModel = createVssSelectionModel(instanceModel.getMetadata());
    BasicSelectionModel vssFileSelectionModel = createVssFileSelectionModel(instanceModel, vssSelectionModel);
    unions.reportUnions(vssFileSelectionModel, fileSelectionModel, itemUnionKey, nodeUnionKey, issueHandler);
  }

  /**
   * @param sqlWriter VSS writer meta data, for instance, from an active snapshot.
   * @return Selection model corresponding to excluded SQL components. If
   *         {@link #domainModel} is set, it is used to determine this, otherwise
   *         all components are considered.
   */
  private BasicSelectionModel createVssSelectionModel(VssWriterMetadata sqlWriter) {
    BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();

    SqlModel model;
    // Both branches give a model whose user layer includes every server and excludes the user's
    // selected nodes. Without a domain model the servers come from the writer's components, and
    // only what the freshly created model's selection holds gets excluded.
    if (domainModel.isPresent()) {
      model = createInvertedSqlModel(sqlModelFunctions.copyModel(domainModel.get()));
    } else {
      List<Server> servers = SqlInfo.getServers(sqlPathSupport, sqlWriter);
      SqlModel emptySqlModel = sqlModelFunctions.createModel(servers);
      model = createInvertedSqlModel(emptySqlModel);
    }
    // Runs after inversion and before translation, so conflicting default-instance databases never
    // reach the VSS selection.
    model.getServers().forEach(this::removeDatabaseWhichConflictsWithNamedInstance);

    SqlSelectionToVssSelection sqlSelectionToVssSelection = new SqlSelectionToVssSelection(sqlPathSupport, strRes, model, false, false);
    // Issues raised while translating are discarded through the empty handler.
    sqlSelectionToVssSelection.configure(IssueHandler.empty(), vssSelectionModelEditor, disabledIgnoreLastModifiedSelectionModelEditor);

    return vssSelectionModelEditor.build();
  }

  /**
   * Removes databases from the given server's default instance, if there are
   * named instances with the same
   * name.
   * <p>
   * This is because in the case the VSS component tree, there is a name conflict
   * between named instances
   * and logical databases, therefore one or the other must be excluded.
   */
  private void removeDatabaseWhichConflictsWithNamedInstance(Server server) {
    // A server without a default instance has no databases that can collide with a named instance.
    Optional<Instance> defaultInstanceOptional = getDefaultInstance(server);
    if (!defaultInstanceOptional.isPresent()) {
      return;
    }

    Instance defaultInstance = defaultInstanceOptional.get();
    List<Database> databasesToBeRemoved = Lists.newArrayList();
    for (Database database : defaultInstance.getDatabases()) {
      // Example: a database named X in the default instance whose VSS path equals the logical path
      // of a named instance X; that database is dropped so the instance wins.
      TreePath databaseComponentPath = sqlPathSupport.getVssDatabasePath(server, defaultInstance, database);
      for (Instance instance : server.getInstances()) {
        if (sqlPathSupport.isDefaultInstance(instance)) {
          continue;
        }
        TreePath instanceLogicalPath = sqlPathSupport.getVssInstanceLogicalPath(server, instance);
        if (databaseComponentPath.equals(instanceLogicalPath)) {
          // A database that matches several named instances is added more than once; removeAll
          // tolerates such duplicates.
          databasesToBeRemoved.add(database);
        }
      }
    }

    // Removal is deferred to after the loops, since removing while iterating getDatabases would
    // break the iteration; the list returned by getDatabases is changed in place.
    if (!databasesToBeRemoved.isEmpty()) {
      List<Database> databases = defaultInstance.getDatabases();
      databases.removeAll(databasesToBeRemoved);
    }
  }

  /**
   * @return the default instance of the given server. The Optional is empty if no
   *         default instance was found.
   */
  private Optional<Instance> getDefaultInstance(Server server) {
    // Returns the first default instance in server order.
    for (Instance instance : server.getInstances()) {
      if (sqlPathSupport.isDefaultInstance(instance)) {
        return Optional.of(instance);
      }
    }
    return Optional.empty();
  }

  /**
   * Create file include/exclude model from enabled nodes in selection model.
   */
  private BasicSelectionModel createVssFileSelectionModel(VssTreeWriterInstanceModel instanceModel,
      BasicSelectionModel vssSelectionModel) {
    // Conversion is done with the full-backup-required file spec type, and issues from it are
    // discarded.
    VssSelectionToFileSelection vssSelectionToFileSelection = new EnabledVssSelectionToFileSelection(vssSelectionModel, disabledIgnoreLastModifiedSelectionModelEditor.build(),
        VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED, treePathFactory, systemService, IssueHandler.empty(), strRes, false, false, false);

    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

    try {
      // On an unsupported feature the exception is only logged at debug level, and the editor is
      // built with whatever it holds by then, so fewer overlaps may be reported.
      vssSelectionToFileSelection.configure(editor, disabledIgnoreLastModifiedSelectionModelEditor, VssTreeModel.createFor(instanceModel));
    } catch (VssUnsupportedFeatureException e) {
      LOGGER.debug("unsupported feature detected during SQL file inclusion check", e);
    }

    return editor.build();
  }

  /**
   * Creates and returns a new SqlModel instance with the servers of the argument,
   * but where all servers are included and the user's node selections are excluded.
   *
   * @return new, modified, model
   */
  private SqlModel createInvertedSqlModel(SqlModel model) {
    Iterable<Server> servers = model.getServers();

    BasicLayeredSelectionModelEditor sqlSelectionModelEditor = new BasicLayeredSelectionModelEditor();

    // Every server node is included on the user layer, so anything not excluded below counts as
    // covered by SQL.
    for (Server server : servers) {
      sqlSelectionModelEditor.getLayerEditor(Authority.User).includeNode(sqlPathSupport.getSqlServerPath(server));
    }

    BasicSelectionModel selectionModel = model.getSelectionModel();
    // Only node rules matter here: global filters and item rules are ignored, and leaving a node
    // needs no bookkeeping.
    selectionModel.getUserSelection().traverse(new StandardSelectionVisitor() {

      @Override
      public void visitGlobal(Filter filter) {
        // Not used by SQL.
      }

      @Override
      public void visit(TreePath path, Optional<ItemRuleType> roots) {
        // Only node, not item, selection is relevant.
      }

      @Override
      public void visit(TreePath path, Optional<NodeRuleType> roots, Iterable<ItemNameFilter> userFilter,
          Iterable<ItemNameFilter> machineFilter) {
        roots.ifPresent(nodeRuleType -> {
          sqlSelectionModelEditor.getLayerEditor(Authority.User).excludeNode(path);
        });

      }

      @Override
      public void leaveNode() {
      }

    });

    // The new model keeps the host name and the same server objects, so database removals made
    // later through this model act on those objects.
    return sqlModelFunctions.createModel(model.getHostName(), model.getServers(), sqlSelectionModelEditor.build());
  }

}
