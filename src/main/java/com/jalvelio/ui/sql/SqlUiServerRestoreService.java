/*
 * Builds the restore-side SQL tree from a backup. Only databases that the backup's selection
 * includes with Yes are kept, and instances or servers left with no such database are dropped.
 * Each getBackupModel call creates a new editor and state model and keeps the editor, so
 * getSelectionModel and anyRestorableDatabaseSelected use the latest load. A backup without SQL
 * data resets the editor and yields no server.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.sql.SqlDatabase;
import com.jalvelio.dto.sql.SqlInstance;
import com.jalvelio.dto.sql.SqlServer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SqlUiServerRestoreService
{
   private final TreePathFactory treePathFactory;
   private final SqlUiModelIO sqlUiModelIO;

   /**
    * Replaced on each getBackupModel call; before the first call it is an empty editor.
    */
   private BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
   
   @Autowired
   SqlUiServerRestoreService(TreePathFactory treePathFactory,
                             SqlUiModelIO sqlUiModelIO)
   {
      this.treePathFactory = treePathFactory;
      this.sqlUiModelIO = sqlUiModelIO;
   }

   public Optional<SqlUiServer> getBackupModel(BackupInfo backupInfo, BackupInfoExtended dataModel)
   {
      if (dataModel.getSql().isPresent()) {
         SqlTransferModel transferModel = dataModel.getSql().get();
         
         TreePath emptyPath = treePathFactory.create();
   
         BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
         // Uses an empty full-system backup model, unlike the injected one on the backup side.
         SqlUiSelectionStateModel stateModel = new SqlUiSelectionStateModel(FullSystemBackupModel.empty(), emptyPath);
         stateModel.setEditor(editor);
         
         Iterable<SqlServer> allServers = transferModel.getServers();
         // The selection recorded in the backup, used here only to filter what can be restored.
         BasicSelectionModel restorableSelection = sqlUiModelIO.getBasicSelectionModel(transferModel);
         
         List<SqlUiServer> restorableServers = sqlUiModelIO.loadSortedServers(emptyPath, stateModel,
               getRestorableServers(allServers, restorableSelection), backupInfo.isReadOnly());
         // Checked before the editor field is replaced, so a failure keeps the previous editor.
         Preconditions.checkState(restorableServers.size() <= 1, "multiple sql servers unsupported");
         
         this.editor = editor;
         return restorableServers.stream().findAny();
      } else {
         this.editor = new BasicLayeredSelectionModelEditor();
         return Optional.empty();
      }
   }
   
   public BasicSelectionModel getSelectionModel()
   {
      return editor.build();
   }
   
   public boolean anyRestorableDatabaseSelected(List<SqlUiServer> servers)
   {
      // Built again from the current editor on every call.
      BasicSelectionModel selectionModel = getSelectionModel();
      
      for (SqlUiServer server : servers) {
         for (SqlUiInstance instance : server.getChildren()) {
            for (SqlUiDatabase database : instance.getChildren()) {
               // Databases with an error are skipped, and only a Yes inclusion counts.
               if (!database.getError().isPresent() &&
                   selectionModel.isIncluded(new SelectionNode(database.getPath())) == InclusionResult.Yes)
               {
                  return true;
               }
            }
         }
      }
      
      return false;
   }
   
   private List<SqlServer> getRestorableServers(Iterable<SqlServer> servers, SelectionModel selectionModel)
   {
      List<SqlServer> includedServers = Lists.newArrayList();
      servers.forEach(server -> {
         List<SqlInstance> restorableInstances = getRestorableInstances(server, selectionModel);
         if (!restorableInstances.isEmpty()) {
            SqlServer includedServer = new SqlServer(server.getName(), restorableInstances);
            includedServers.add(includedServer);
         }
      });
      return includedServers;
   }
   
   private List<SqlInstance> getRestorableInstances(SqlServer server, SelectionModel selectionModel)
   {
      List<SqlInstance> includedInstances = Lists.newArrayList();
      List<SqlInstance> instances = server.getInstances();
      instances.forEach(instance -> {
         List<SqlDatabase> restorableDatabases = getRestorableDatabases(server.getName(), instance,
               selectionModel);
         if (!restorableDatabases.isEmpty()) {
            // Keeps the instance's name and error but only the filtered databases.
            SqlInstance includedInstance = new SqlInstance(instance.getName(), instance.getError(), restorableDatabases);
            includedInstances.add(includedInstance);
         }
      });
      return includedInstances;
   }

   private List<SqlDatabase> getRestorableDatabases(String serverName, SqlInstance instance,
         SelectionModel selectionModel)
   {
      List<SqlDatabase> includedDatabases = Lists.newArrayList();
      includedDatabases.addAll(instance.getDatabases().stream()
            .filter(database -> isIncluded(serverName, instance.getName(), database.getName(), selectionModel))
            .collect(Collectors.toList()));
      return includedDatabases;
   }

   private boolean isIncluded(String serverName, String instanceName, String databaseName, SelectionModel selectionModel)
   {
      // The node path is the server, instance and database names, in that order.
      SelectionNode selectionNode = new SelectionNode(
            treePathFactory.create(serverName, instanceName, databaseName));
      
      switch (selectionModel.isIncluded(selectionNode)) {
      case Yes:
         return true;
      case Maybe:
         // A Maybe inclusion aborts the whole load with this exception rather than skipping the
         // database.
         throw new UnsupportedOperationException("table restore for sql database not supported");
      default:
         return false;
      }
   }
}
