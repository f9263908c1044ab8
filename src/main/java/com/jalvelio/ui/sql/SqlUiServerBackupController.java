/*
 * Drives the SQL server tree in backup mode. It loads the server model and runs selection commands
 * through SqlUiServerBackupService as asynchronous requests, then applies each successful result
 * to the tree entry and the view. setView must run before loadModel or any command, because every
 * callback writes to the view. The cached model decides read-only mode, which blocks commands and
 * the context menu.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiServerBackupController implements SqlUiServerController
{
   private static final Logger LOGGER = LoggerFactory.getLogger(SqlUiServerBackupController.class);

   private final SqlUiServerBackupService service;
   private final UiPreconditions uiPreconditions;
   private final AsyncRequestService asyncRequestService;

   private SqlUiView view;
   /**
    * Starts empty, so isReadOnly reports false until a model arrives through init or loadModel.
    */
   private Optional<SqlUiServer> model = Optional.empty();

   @Autowired
   public SqlUiServerBackupController(SqlUiServerBackupService service,
                                      UiPreconditions uiPreconditions,
                                      AsyncRequestService asyncRequestService,
                                      EventBus eventBus)
   {
      this.service = service;
      this.uiPreconditions = uiPreconditions;
      this.asyncRequestService = asyncRequestService;
      
      // Registering here is what delivers OptionsChangedEvent and InvalidateSelectionEvent to the
      // two @Subscribe handlers.
      eventBus.register(this);
   }

   @Override
   public void setView(SqlUiView view)
   {
      this.view = view;
      checkFileVssEnabled();
   }

   @Override
   public void init(Optional<SqlUiServer> model)
   {
      // Only stores the model; unlike loaded, it does not push it to the view.
      this.model = model;
   }

   private void loaded(Optional<SqlUiServer> model)
   {
      this.model = model;
      view.setModel(model);
   }
   
   @Override
   public void loadModel()
   {
      // The service call asserts a background thread, so it goes through asyncRequestService. On
      // success loaded caches the result and shows it; on failure the error is logged and the view
      // is told the load failed.
      asyncRequestService.doRequestForObject(service::getBackupModel, this::loaded,
            e -> {
               LOGGER.error("SQL Server model query failed", e);
               view.loadFailed();
            });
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
      doCommand(() -> service.include(entry), entry::include);
   }

   @Override
   public void exclude(SqlUiTreeEntry entry)
   {
      doCommand(() -> service.exclude(entry), entry::exclude);
   }

   @Override
   public void remove(SqlUiTreeEntry entry)
   {
      doCommand(() -> service.remove(entry), entry::remove);
   }

   @Override
   public void clear(SqlUiTreeEntry entry)
   {
      doCommand(() -> service.clear(entry), entry::clear);
   }

   @Override
   public void checkFileVssEnabled()
   {
      // The warning shows when the VSS setting is false, and a failed lookup hides it rather than
      // showing it.
      asyncRequestService.doRequestForObject(service::isFileVssEnabled,
            enabled -> view.showWarning(!enabled),
            error -> view.showWarning(false));
   }
   
   private void resetStateModel()
   {
      // Runs through doCommand, so a read-only model skips the reset; on success the controller's
      // own model copy is also reset and the view reloaded.
      doCommand(service::resetStateModel, () -> {
         model.ifPresent(SqlUiBaseTreeEntry::resetState);
         view.reload();
      });
   }
   
   @Subscribe
   public void handleOptionsChanged(OptionsChangedEvent event)
   {
      uiPreconditions.checkUiThread();
      
      checkFileVssEnabled();
   }

   @Subscribe
   public void handleInvalidateSelectionEvent(InvalidateSelectionEvent event)
   {
      uiPreconditions.checkUiThread();
      
      resetStateModel();
   }
   
   private boolean isReadOnly()
   {
      return model.map(SqlUiServer::isReadOnly).orElse(false);
   }
   
   @Override
   public void showContextMenu(int x, int y, SqlUiTreeEntry entry)
   {
      if (isReadOnly()) {
         return;
      }
      
      view.showContextMenu(x, y, entry);
   }
   
   private void doCommand(Runnable command, Runnable successCallback)
   {
      // A read-only model silently ignores every selection command, including the reset triggered
      // by an invalidation event.
      if (isReadOnly()) {
         return;
      }
      
      view.setBusy(true);
      asyncRequestService.doCommand(command, onSuccess(successCallback));
   }

   private Consumer<Boolean> onSuccess(Runnable successCallback)
   {
      // The entry update runs only when the request reports true, but busy is cleared either way,
      // so the view becomes usable again after a failure.
      return success -> {
         if (success) {
            successCallback.run();
         }
         view.setBusy(false);
      };
   }
}
