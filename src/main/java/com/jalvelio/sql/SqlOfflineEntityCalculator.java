package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * This class can calculate offline entities for a VSS offline entity
 * calculation
 * based on Sql selections.
 */
class SqlOfflineEntityCalculator {

  private final SqlPathSupport sqlPathSupport;

  /**
   * Constructor
   */
  public SqlOfflineEntityCalculator(SqlPathSupport sqlPathSupport) {
    this.sqlPathSupport = sqlPathSupport;
  }

  /**
   * This calculates the sql server entries offline from a model, and from the
   * current users selection
   * 
   * @param liveModel          Current VssTreeModel
   * @param selectedComponents Selected TreePaths
   * @param handler            Any entities determined as offline will be passed to
   *                           this.
   */
  public void calculate(VssTreeModel liveModel, Set<TreePath> selectedComponents, SqlOfflineEntityHandler handler) {

    UUID sqlWriterId = SqlInfo.SQL_WRITER_CLASS_ID;
    Optional<VssTreeWriterModel> writerResult = liveModel.findWriterById(sqlWriterId);
    // Only paths whose root name starts with the writer id string count as SQL components; all
    // others are ignored.
    Set<TreePath> selectedSqlComponents = selectedComponents.stream()
        .filter(c -> c.getRoot().getName().startsWith(sqlWriterId.toString())).collect(Collectors.toSet());

    // A missing writer raises an issue only when something SQL is selected.
    if (!writerResult.isPresent()) {
      // If the Sql writer was not found in the Vss scan, it means it is offline.
      if (!selectedSqlComponents.isEmpty()) {
        handler.offlineWriter();
      }
      return;
    }

    VssTreeWriterModel writerModel = writerResult.get();
    // Exactly one writer instance is required; zero or several throw IllegalStateException.
    Preconditions.checkState(writerModel.getInstances().size() == 1, "multiple sql writer instances unsupported");
    for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
      calculate(instanceModel, selectedSqlComponents, handler);
    }
  }

  /**
   * Checks the given Server/Instance/Database components and calls the passed
   * handler for everything which
   * is not available in the given instance model.
   */
  private void calculate(VssTreeWriterInstanceModel instanceModel, Set<TreePath> selectedSqlComponents,
      SqlOfflineEntityHandler handler) {
    List<Server> onlineServers = SqlInfo.getServers(sqlPathSupport, instanceModel.getMetadata());

    // Ensures an offline server or instance is reported once, even when several selected databases
    // lie under it.
    Set<TreePath> issueSet = Sets.newHashSet();
    for (TreePath selectedSqlPath : selectedSqlComponents) {
      TreePath logicalPath = sqlPathSupport.getLogicalPathFromSqlPath(selectedSqlPath);

      String serverName = sqlPathSupport.getServerNameFromLogicalPath(logicalPath);
      String instanceName = sqlPathSupport.getInstanceNameFromLogicalPath(logicalPath);
      // The database name is the last element of the selected path.
      String databaseName = selectedSqlPath.getName();

      boolean serverFound = false;
      boolean instanceFound = false;
      boolean databaseFound = false;
      // Names compare ignoring case. The search stops at the first matching server and instance,
      // so later entries with the same name are not searched.
      for (Server server : onlineServers) {
        if (!server.getName().equalsIgnoreCase(serverName)) {
          continue;
        }
        serverFound = true;
        for (Instance instance : server.getInstances()) {
          if (!instance.getName().equalsIgnoreCase(instanceName)) {
            continue;
          }
          instanceFound = true;
          for (Database database : instance.getDatabases()) {
            if (!database.getName().equalsIgnoreCase(databaseName)) {
              continue;
            }
            databaseFound = true;
            break;

          }
          break;
        }
        break;
      }

      TreePath serverPath = sqlPathSupport.getServerPathFromSqlPath(selectedSqlPath);
      TreePath instancePath = serverPath.append(instanceName);
      // Only the highest missing level is reported. For example, two selected databases on an
      // offline server S yield one offlineServer("S") call.
      if (!serverFound && !issueSet.contains(serverPath)) {
        handler.offlineServer(serverName);
        issueSet.add(serverPath);
      } else if (serverFound && !instanceFound && !issueSet.contains(instancePath)) {
        handler.offlineInstance(serverName, instanceName);
        issueSet.add(instancePath);
      } else if (instanceFound && !databaseFound) {
        handler.offlineDatabase(serverName, instanceName, databaseName);
        issueSet.add(instancePath.append(databaseName));
      }
    }
  }
}
