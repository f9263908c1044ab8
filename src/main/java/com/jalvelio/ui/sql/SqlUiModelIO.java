/*
 * Turns SQL transfer objects into UI state. It builds a basic selection model from a transfer
 * model, and it converts server DTOs into a tree of SqlUiServer, SqlUiInstance and SqlUiDatabase
 * entries that all share one state model and one image set. Each node's path is its parent's path
 * with its own name appended, starting from the caller's empty path. DTO error enums are mapped
 * onto the UI error enums. Once every server is built, servers and instances are sorted by name
 * and databases by a fixed system-database rank, then by name.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.sql.SqlDatabase;
import com.jalvelio.dto.sql.SqlInstance;
import com.jalvelio.dto.sql.SqlServer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiModelIO {
  /**
   * Names listed here sort first, in this order and ignoring case; every other name ranks after
   * them.
   */
  private static final String[] DATABASE_SORT_ORDER =
      new String[] {
        "master",
        "model",
        "msdb",
        "tempdb",
        "resource",
        "distribution",
        "reportserver",
        "reportservertempdb"
      };

  private final TreePathFactory treePathFactory;
  private final SqlUiImages images;

  @Autowired
  SqlUiModelIO(TreePathFactory treePathFactory, SqlUiImages images) {
    this.treePathFactory = treePathFactory;
    this.images = images;
  }

  public boolean isEmpty(SqlTransferModel transferModel) {
    // A selection that holds only exclusions has no inclusion roots, so it counts as empty.
    return !getBasicSelectionModel(transferModel).hasInclusionRoots();
  }

  public BasicSelectionModel getBasicSelectionModel(SqlTransferModel transferModel) {
    // A fresh editor on each call keeps loads independent; the selection is loaded under an empty
    // root path with User authority.
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    TreePath emptyPath = treePathFactory.create();
    SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, Authority.User);
    return editor.build();
  }

  /**
   * readOnly is given to every server and the one stateModel is shared by all created entries.
   */
  public List<SqlUiServer> loadSortedServers(
      TreePath emptyPath,
      SqlUiSelectionStateModel stateModel,
      Iterable<SqlServer> serverList,
      boolean readOnly) {

    List<SqlUiServer> servers = Lists.newArrayList();

    for (SqlServer server : serverList) {
      // For server "srv1", instance "MSSQL" and database "master", the paths are built by
      // appending "srv1", then "MSSQL", then "master".
      TreePath serverPath = emptyPath.append(server.getName());
      List<SqlUiInstance> instances = loadServer(serverPath, server, stateModel);
      servers.add(
          new SqlUiServer(
              serverPath,
              stateModel,
              images,
              instances,
              readOnly,
              translateServerError(server.getError())));
    }

    // Sorting runs after the whole tree exists and reorders the children lists held by the entries
    // in place.
    sortServers(servers);
    return servers;
  }

  private List<SqlUiInstance> loadServer(
      TreePath serverPath, SqlServer server, SqlUiSelectionStateModel selectionModel) {
    List<SqlUiInstance> instanceList = Lists.newArrayList();

    // Copied into an ArrayList because Collectors.toList makes no promise of mutability, and the
    // list is later sorted and removed from.
    instanceList.addAll(
        server
            .getInstances()
            .stream()
            .map(instance -> loadInstance(serverPath, instance, selectionModel))
            .collect(Collectors.toList()));

    return instanceList;
  }

  private SqlUiInstance loadInstance(
      TreePath serverPath, SqlInstance instance, SqlUiSelectionStateModel stateModel) {
    TreePath instancePath = serverPath.append(instance.getName());
    List<SqlUiDatabase> databaseList =
        instance
            .getDatabases()
            .stream()
            .map(database -> loadDatabase(instancePath, database, stateModel))
            .collect(Collectors.toList());
    return new SqlUiInstance(
        instancePath, stateModel, images, databaseList, translateInstanceError(instance.getError()));
  }

  private SqlUiDatabase loadDatabase(
      TreePath instancePath, SqlDatabase database, SqlUiSelectionStateModel stateModel) {
    TreePath databasePath = instancePath.append(database.getName());
    return new SqlUiDatabase(
        databasePath, stateModel, images, translateDatabaseError(database.getError()));
  }

  private static void sortServers(List<SqlUiServer> servers) {
    // Rank is the name's index in DATABASE_SORT_ORDER: "TempDB" gets 3 and "msdb" gets 2, while
    // "Sales" gets the array length, 8, so it follows all listed names.
    Comparator<SqlUiDatabase> c1 =
        Comparator.comparingInt(
            db -> {
              for (int i = 0; i < DATABASE_SORT_ORDER.length; i++) {
                if (DATABASE_SORT_ORDER[i].equalsIgnoreCase(db.getName())) {
                  return i;
                }
              }
              return DATABASE_SORT_ORDER.length;
            });
    // Ties, which in practice means unlisted names, fall back to case-sensitive String order, so
    // "Archive" precedes "Sales" and "archive" follows both.
    Comparator<SqlUiDatabase> c2 = Comparator.comparing(SqlUiDatabase::getName);
    Comparator<SqlUiDatabase> databaseComparator = c1.thenComparing(c2);
    // Servers and instances are ordered by name only, with no special ranking.
    servers.sort(Comparator.comparing(SqlUiServer::getName));
    for (SqlUiServer server : servers) {
      server.getChildren().sort(Comparator.comparing(SqlUiInstance::getName));
      for (SqlUiInstance instance : server.getChildren()) {
        instance.getChildren().sort(databaseComparator);
      }
    }
  }

  private static Optional<SqlUiServer.Error> translateServerError(
      java.util.Optional<com.jalvelio.dto.sql.SqlServer.Error> error) {
    // Absent stays absent; OFFLINE maps to OFFLINE and any other DTO value becomes UNKNOWN.
    if (error.isPresent()) {
      switch (error.get()) {
        case OFFLINE:
          return Optional.of(SqlUiServer.Error.OFFLINE);
        default:
          return Optional.of(SqlUiServer.Error.UNKNOWN);
      }
    }
    return Optional.empty();
  }

  private static Optional<SqlUiInstance.Error> translateInstanceError(
      java.util.Optional<com.jalvelio.dto.sql.SqlInstance.Error> error) {
    if (error.isPresent()) {
      switch (error.get()) {
        case OFFLINE:
          return Optional.of(SqlUiInstance.Error.OFFLINE);
        default:
          return Optional.of(SqlUiInstance.Error.UNKNOWN);
      }
    }
    return Optional.empty();
  }

  private static Optional<SqlUiDatabase.Error> translateDatabaseError(
      java.util.Optional<com.jalvelio.dto.sql.SqlDatabase.Error> error) {
    // Four database error kinds keep their meaning; any other value becomes UNKNOWN, and absent
    // stays absent.
    if (error.isPresent()) {
      switch (error.get()) {
        case OFFLINE:
          return Optional.of(SqlUiDatabase.Error.OFFLINE);
        case BACKUP_FAILED:
          return Optional.of(SqlUiDatabase.Error.BACKUP_FAILED);
        case MASTER_NOT_RESTORABLE:
          return Optional.of(SqlUiDatabase.Error.MASTER_NOT_RESTORABLE);
        case SERVER_NAME_CHANGED:
          return Optional.of(SqlUiDatabase.Error.SERVER_NAME_CHANGED);
        default:
          return Optional.of(SqlUiDatabase.Error.UNKNOWN);
      }
    }
    return Optional.empty();
  }
}
