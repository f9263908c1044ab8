/*
 * Controls the SQL server tree during a restore. The model comes from a chosen backup through
 * reset, and selection commands change the tree entries directly with no backend call. A read-only
 * model blocks commands and the context menu. The selection to restore is read back from the
 * service's editor.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiServerRestoreController implements SqlUiServerController
{
   private final SqlUiServerRestoreService service;

   private Optional<SqlUiServer> model = Optional.empty();
   private SqlUiView view;

   @Autowired
   public SqlUiServerRestoreController(SqlUiServerRestoreService service)
   {
      this.service = service;
   }

   @Override
   public void setView(SqlUiView view)
   {
      this.view = view;
   }

   @Override
   public void init(Optional<SqlUiServer> model)
   {
      this.model = model;
   }

   @Override
   public void loadModel()
   {
      // Only shows the current model again; nothing is fetched.
      view.setModel(model);
   }

   public void reset(BackupInfo backupInfo, BackupInfoExtended dataModel)
   {
      Preconditions.checkNotNull(dataModel, "dataModel");
      // reset pushes the new model to the view, so setView must have run first.
      Preconditions.checkNotNull(view, "view");

      // Replaces the model even when the backup holds no SQL data, in which case it becomes empty.
      model = service.getBackupModel(backupInfo, dataModel);

      view.setModel(model);
   }

   @Override
   public boolean isForgetSupported()
   {
      return false;
   }
   
   @Override
   public boolean mayForget(SqlUiTreeEntry entry)
   {
      return false;
   }

   @Override
   public void forget(SqlUiTreeEntry entry)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void include(SqlUiTreeEntry entry)
   {
      doCommand(entry::include);
   }

   @Override
   public void exclude(SqlUiTreeEntry entry)
   {
      doCommand(entry::exclude);
   }

   @Override
   public void remove(SqlUiTreeEntry entry)
   {
      doCommand(entry::remove);
   }

   @Override
   public void clear(SqlUiTreeEntry entry)
   {
      doCommand(entry::clear);
   }

   @Override
   public void checkFileVssEnabled()
   {
      // No VSS check applies to restore, so the warning is always hidden.
      view.showWarning(false);
   }

   public BasicSelectionModel getSelectionModel()
   {
      return service.getSelectionModel();
   }

   boolean anyRestorableDatabaseSelected()
   {
      // With no model this is false, and the service is not consulted.
      return model.isPresent() && service.anyRestorableDatabaseSelected(Collections.singletonList(model.get()));
   }

   private boolean isReadOnly()
   {
      return model.map(SqlUiServer::isReadOnly).orElse(false);
   }

   /**
    * Runs the entry change synchronously on the calling thread unless the model is read-only.
    */
   public void doCommand(Runnable command)
   {
      if (isReadOnly()) {
         return;
      }

      command.run();
   }
   
   @Override
   public void showContextMenu(int x, int y, SqlUiTreeEntry entry)
   {
      if (isReadOnly()) {
         return;
      }
      
      view.showContextMenu(x, y, entry);
   }
}
