/*
 * Backup-side controller that passes each view request to the REST-backed service through the
 * asynchronous request service, and hands results to the caller's handlers. The error handler of
 * loadModel reports to the stored view, so setView must have been called before a load can fail.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.dto.vss.GenericVssWriterComponentModel;
import com.jalvelio.ui.AsyncRequestService;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class GenericVssUiBackupController implements GenericVssUiController {

   private static final Logger LOGGER = LoggerFactory.getLogger(GenericVssUiBackupController.class);

   private final GenericVssUiBackupService service;

   private final AsyncRequestService asyncRequestService;

   /**
    * The view last passed to setView; it is the only view that loadModel's error handler reaches,
    * whatever consumer was given.
    */
   private GenericVssUiView view;

   @Autowired
   GenericVssUiBackupController(GenericVssUiBackupService service, AsyncRequestService asyncRequestService) {
      this.service = service;
      this.asyncRequestService = asyncRequestService;
   }

   @Override
   public void setView(GenericVssUiView view) {
      this.view = view;
   }

   /**
    * A failure is logged and reported to the view, which then stops waiting for a model.
    */
   @Override
   public void loadModel(Consumer<GenericVssUiModel> consumer) {
      asyncRequestService.doRequestForObject(
            service::getSelection,
            consumer,
            e -> {
               LOGGER.error("vss selection query failed", e);
               // Lets the view drop its wait cursor; the table stays disabled until a later load
               // succeeds.
               view.loadFailed();
            });
   }

   @Override
   public void include(String[] path, Consumer<Boolean> responseHandler) {
      // Only the server-side selection changes here; the view updates its own model once the
      // handler receives true.
      asyncRequestService.doCommand(() -> this.service.include(path), responseHandler);
   }

   @Override
   public void exclude(String[] path, Consumer<Boolean> responseHandler) {
      asyncRequestService.doCommand(() -> this.service.exclude(path), responseHandler);
   }

   @Override
   public void remove(String[] path, Consumer<Boolean> responseHandler) {
      asyncRequestService.doCommand(() -> this.service.remove(path), responseHandler);
   }

   @Override
   public boolean isSelectable(GenericVssWriterComponentModel component) {
      // The backup side edits only components that are marked selectable for backup.
      return component.isSelectableForBackup();
   }

   @Override
   public void checkFileVssEnabled(Consumer<Boolean> successHandler, Consumer<Throwable> errorHandler) {
      asyncRequestService.doRequestForObject(service::isFileVssEnabled, successHandler, errorHandler);
   }
}
