/*
 * Drives the Exchange backup tree view. It loads the server model through ExchangeUiBackupService
 * via AsyncRequestService, then turns tree actions (include, exclude, remove, clear, forget) into
 * a remote command followed, on success, by the same change on the local tree entry. Each command
 * marks the view busy and clears the busy flag when the request reports back, whether or not it
 * succeeded. On the EventBus it re-checks VSS when options change and resets the state model when
 * the selection is invalidated. A read-only model blocks commands and the context menu.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiBackupController implements ExchangeUiController {

  private final static Logger LOGGER = LoggerFactory.getLogger(ExchangeUiBackupController.class);
  private final ExchangeUiBackupService service;
  private final UiPreconditions uiPreconditions;
  private final AsyncRequestService asyncRequestService;
  /**
   * Null until setView; load, command and event callbacks all write to it.
   */
  private ExchangeUiView view;

  /**
   * Empty until init or a load; when empty, isReadOnly is false and the state reset touches no
   * entries.
   */
  private Optional<ExchangeUiServer> model = Optional.empty();

  @Autowired ExchangeUiBackupController(
      ExchangeUiBackupService service,
      UiPreconditions uiPreconditions,
      AsyncRequestService asyncRequestService,
      EventBus eventBus) {

    this.service = service;
    this.uiPreconditions = uiPreconditions;
    this.asyncRequestService = asyncRequestService;
    // Registration makes the two @Subscribe methods receive events from construction on, even
    // before a view is set.
    eventBus.register(this);
  }

  @Override
  public void setView(ExchangeUiView view) {
    this.view = view;
    // The VSS check runs as soon as a view is attached, because its result callback writes to the
    // view.
    checkFileVssEnabled();
  }

  @Override
  public void init(Optional<ExchangeUiServer> model) {
    this.model = model;
  }

  /**
   * Keeps the loaded model here and hands the same Optional to the view, so read-only checks and
   * state resets use what is on screen.
   */
  private void loaded(Optional<ExchangeUiServer> model) {
    this.model = model;
    view.setModel(model);
  }

  @Override
  public void loadModel() {
    asyncRequestService.doRequestForObject(
        service::getBackupModel,
        this::loaded,
        error -> {
          LOGGER.error("Exchange model query failed", error);
          view.loadFailed();
        });
  }

  @Override
  public boolean isForgetSupported() {
    return true;
  }

  @Override
  public boolean mayForget(ExchangeUiTreeEntry entry) {
    // AtomicBoolean acts as a mutable holder the anonymous visitor can write to; it starts false
    // and stays false unless a visit sets it.
    AtomicBoolean ret = new AtomicBoolean();
    entry.accept(new ExchangeUiTreeEntryVisitor() {
      @Override
      public void visit(ExchangeUiServer server) {
        Optional<ExchangeUiServer.Error> error = server.getError();
        // Forgetting is allowed only for an entry whose error is OFFLINE; no error or any other
        // error gives false.
        ret.set(error.isPresent() && error.get() == ExchangeUiServer.Error.OFFLINE);
      }

      @Override public void visit(ExchangeUiMailboxDatabase database) {
        Optional<ExchangeUiMailboxDatabase.Error> error = database.getError();
        ret.set(error.isPresent() && error.get() == ExchangeUiMailboxDatabase.Error.OFFLINE);
      }
    });
    return ret.get();
  }

  @Override
  public void include(ExchangeUiTreeEntry entry) {
    doCommand(
        () -> service.include(entry),
        entry::include);
  }

  @Override
  public void forget(ExchangeUiTreeEntry entry) {
    doCommand(
        () -> service.forget(entry),
        entry::forget);
  }

  @Override
  public void exclude(ExchangeUiTreeEntry entry) {
    doCommand(
        () -> service.exclude(entry),
        entry::exclude);
  }

  @Override
  public void remove(ExchangeUiTreeEntry entry) {
    doCommand(
        () -> service.remove(entry),
        entry::remove);
  }

  @Override
  public void clear(ExchangeUiTreeEntry entry) {
    doCommand(
        () -> service.clear(entry),
        entry::clear);
  }

  @Override
  public void checkFileVssEnabled() {
    asyncRequestService.doRequestForObject(
        service::isFileVssEnabled,
        enabled -> view.showWarning(!enabled),
        error -> view.showWarning(false)
    );
  }

  private void resetStateModel() {
    // Busy is set before the request; onSuccess clears it even when the reset fails.
    view.setBusy(true);
    asyncRequestService.doCommand(
        service::resetStateModel,
        onSuccess(() -> {
          // After the backend-side reset succeeds, the controller's own tree state is reset too
          // before the view reloads.
          model.ifPresent(ExchangeUiBaseTreeEntry::resetState);
          view.reload();
        }));
  }

  @Subscribe
  public void handleOptionsChanged(OptionsChangedEvent event) {
    // Event handlers require the UI thread because they touch the view directly.
    uiPreconditions.checkUiThread();
    checkFileVssEnabled();
  }

  @Subscribe
  public void handleInvalidateSelectionEvent(InvalidateSelectionEvent event) {
    uiPreconditions.checkUiThread();
    resetStateModel();
  }

  private boolean isReadOnly() {
    return model.map(ExchangeUiServer::isReadOnly).orElse(false);
  }

  @Override
  public void showContextMenu(int x, int y, ExchangeUiTreeEntry entry) {
    // In read-only mode a right-click shows nothing.
    if (isReadOnly()) return;
    view.showContextMenu(x, y, entry);
  }

  private void doCommand(Runnable command, Runnable successCallback) {
    // Read-only mode drops the command silently: no busy flag, no request, no local change.
    if (isReadOnly()) return;
    view.setBusy(true);
    asyncRequestService.doCommand(
        command,
        onSuccess(successCallback));
  }

  /**
   * Wraps a local update so it runs only when the request reports true; view.setBusy(false) runs
   * in both cases, pairing with the setBusy(true) before each request.
   */
  private Consumer<Boolean> onSuccess(Runnable successCallback) {
    return success -> {
      if (success) {
        successCallback.run();
      }
      view.setBusy(false);
    };
  }
}
