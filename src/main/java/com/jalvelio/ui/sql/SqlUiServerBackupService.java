/*
 * Connects the backup SQL tree to the backend REST endpoint. It fetches the transfer model, turns
 * it into at most one SqlUiServer, and posts include, exclude, remove and clear commands for a
 * tree path. The network methods assert a background thread. The selection state model is created
 * once and gets a new editor on each load, and the last loaded server is cached so resetStateModel
 * can reset it.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
class SqlUiServerBackupService
{
   private final UiPreconditions uiPreconditions;
   private final TreePathFactory treePathFactory;
   
   private final RestEndPoint restEndPoint;
   private final RestTemplate restTemplate;

   private final SqlUiModelIO sqlUiModelIO;
   
   /**
    * Built once with the injected full-system backup model and an empty root path; later loads
    * replace only its editor.
    */
   private final SqlUiSelectionStateModel stateModel;
   private Optional<SqlUiServer> model = Optional.empty();
   
   @Autowired
   SqlUiServerBackupService(UiPreconditions uiPreconditions,
                            TreePathFactory treePathFactory,
                            RestEndPoint restEndPoint,
                            RestTemplate restTemplate,
                            SqlUiModelIO sqlUiModelIO,
                            FullSystemBackupModel fullSystemBackupModel)
   {
      this.uiPreconditions = uiPreconditions;
      this.treePathFactory = treePathFactory;
      
      this.restEndPoint = restEndPoint;
      this.restTemplate = restTemplate;
      
      this.sqlUiModelIO = sqlUiModelIO;
      
      this.stateModel = new SqlUiSelectionStateModel(fullSystemBackupModel, treePathFactory.create());
   }

   public Optional<SqlUiServer> getBackupModel()
   {
      uiPreconditions.checkBackgroundThread();
      
      SqlTransferModel transferModel = restTemplate.getForObject(restEndPoint.getBaseUri() + "/sql", SqlTransferModel.class);
      return getSqlUiServer(transferModel);
   }

   public Optional<SqlUiServer> getSqlUiServer(SqlTransferModel transferModel)
   {   
      // A new editor on every call, filled from the transfer model's selection under the empty
      // root path with user authority, then handed to the state model in place of the previous
      // one.
      BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
      TreePath emptyPath = treePathFactory.create();
      SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, Authority.User);
      
      stateModel.setEditor(editor);
      
      // The last argument is false here, whereas the restore service passes its backup's read-only
      // flag in the same position.
      List<SqlUiServer> servers = sqlUiModelIO.loadSortedServers(emptyPath, stateModel, transferModel.getServers(), false);
      // More than one server throws IllegalStateException before the cached model is replaced.
      // Zero servers caches and returns an empty Optional.
      Preconditions.checkState(servers.size() <= 1, "multiple sql servers unsupported");
      
      model = servers.stream().findAny();
      return model;
   }
   
   private String[] getServerPath(SqlUiServer server)
   {
      // Converts the path to string segments, the form a SelectionCommand entry carries.
      return server.getPath().toStringArray();
   }

   public void clear(SqlUiServer server)
   {
      select("clear", getServerPath(server));
   }
   
   private String[] getEntryPath(SqlUiTreeEntry entry)
   {
      return entry.getPath().toStringArray();
   }

   public void include(SqlUiTreeEntry entry)
   {
      select("include", getEntryPath(entry));
   }
   
   public void exclude(SqlUiTreeEntry entry)
   {
      select("exclude", getEntryPath(entry));
   }
   
   public void remove(SqlUiTreeEntry entry)
   {
      select("remove", getEntryPath(entry));
   }
   
   public void clear(SqlUiTreeEntry entry)
   {
      select("clear", getEntryPath(entry));
   }
   
   public boolean isFileVssEnabled()
   {
      uiPreconditions.checkBackgroundThread();
      
      // Reads the backup.enable.vss setting below the same base URI.
      return restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/backup.enable.vss", Boolean.class);
   }
   
   private void select(String action, String[] path) {
      uiPreconditions.checkBackgroundThread();
      
      // Each call posts one command: the action name, an empty OptionalLong and a single node
      // entry. For example, include on path [S, I, D] posts one node entry with those three
      // segments.
      SelectionCommand command = new SelectionCommand(action, OptionalLong.empty(),
            Collections.singletonList(new SelectionCommand.Entry("node", path)));
      
      ResponseEntity<SelectionCommandResult> r = restTemplate
            .postForEntity(restEndPoint.getBaseUri() + "/sql/selection", command, SelectionCommandResult.class);
      
      // Any error in the response body becomes an IllegalStateException, which is how a rejected
      // command reaches the caller.
      if (!r.getBody().getErrors().isEmpty()) {
         throw new IllegalStateException("select command was not processed");
      }
   }
   
   public void resetStateModel()
   {
      // With no server cached, only the state model is reset.
      stateModel.reset();
      model.ifPresent(SqlUiBaseTreeEntry::resetState);
   }
}
