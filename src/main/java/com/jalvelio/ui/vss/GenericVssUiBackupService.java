/*
 * Talks to the backup service's REST endpoint. It reads the VSS writer list and selection, reads
 * the file-VSS setting, and posts include, exclude or remove commands for one tree path. The
 * selection calls check that they run off the UI thread, which is why the controller reaches them
 * through its asynchronous request service.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;

import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
class GenericVssUiBackupService {
   private final UiPreconditions uiPreconditions;

   private final TreePathFactory treePathFactory;

   private final RestEndPoint restEndPoint;

   private final RestTemplate restTemplate;

   @Autowired
   GenericVssUiBackupService(UiPreconditions uiPreconditions, TreePathFactory treePathFactory,
               RestEndPoint restEndPoint, RestTemplate restTemplate) {
      this.uiPreconditions = uiPreconditions;
      this.treePathFactory = treePathFactory;
      this.restEndPoint = restEndPoint;
      this.restTemplate = restTemplate;
   }
   
   public void include(String[] path) {
      select("include", path);
   }

   public void exclude(String[] path) {
      select("exclude", path);
   }

   public void remove(String[] path) {
      select("remove", path);
   }

   /**
    * All three edits share this step: one command naming the action and a single node entry for
    * the path, posted to /vss/selection.
    */
   private void select(String action, String[] path) {
      // The HTTP call blocks, so this must not run on the UI thread.
      uiPreconditions.checkBackgroundThread();
      SelectionCommand command = new SelectionCommand(
            action,
            OptionalLong.empty(),
            Collections.singletonList(new SelectionCommand.Entry(
                  "node", path)));
      ResponseEntity<SelectionCommandResult> responseEntity = restTemplate.postForEntity(
            restEndPoint.getBaseUri() + "/vss/selection", command, SelectionCommandResult.class);
      // Any reported error becomes an exception, so the caller sees a failure rather than a normal
      // return.
      if (!responseEntity.getBody().getErrors().isEmpty()) {
         throw new IllegalStateException("select command was not processed");
      }
   }

   public GenericVssUiModel getSelection() {
      uiPreconditions.checkBackgroundThread();
      GenericVssTransferModel transferModel = restTemplate.getForObject(
            restEndPoint.getBaseUri() + "/vss", GenericVssTransferModel.class);
      BasicLayeredSelectionModelEditor layeredSelectionModelEditor = new BasicLayeredSelectionModelEditor();
      // Loads the server's selection into the user layer of a fresh editor; GenericVssUiModel
      // edits that layer and builds its model from it.
      SelectionIO.load(transferModel.getSelectionModel(),
            treePathFactory.create(),
            layeredSelectionModelEditor,
            Authority.User);
      // A missing writer list becomes an empty one, because GenericVssUiModel rejects null
      // writers.
      List<GenericVssWriterModel> writers = transferModel.getWriters();
      return new GenericVssUiModel(
            treePathFactory,
            writers == null ? Collections.emptyList() : writers,
            layeredSelectionModelEditor);
   }

   /**
    * Reads the backup setting that decides whether the view shows its warning banner.
    */
   boolean isFileVssEnabled() {
      return restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/backup.enable.vss", Boolean.class);
   }
}
