/*
 * Talks to the backend over REST for the Exchange backup tree. It fetches the transfer model,
 * rebuilds the selection editor and server tree from it, posts selection or mutation commands for
 * single nodes, and reads the VSS setting. The loaded server is kept so resetStateModel can clear
 * cached state on the same tree the shared stateModel backs. Request methods check they run on a
 * background thread, and a response that lists errors becomes an IllegalStateException.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.model.MutationCommandResult;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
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
class ExchangeUiBackupService {

  private final UiPreconditions uiPreconditions;
  private final TreePathFactory treePathFactory;
  private final RestEndPoint restEndPoint;
  private final RestTemplate restTemplate;
  private final ExchangeUiModelIO exchangeUiModelIO;
  private final ExchangeUiSelectionStateModel stateModel;
  /**
   * Set by each getExchangeUiServer call; read only by resetStateModel.
   */
  private Optional<ExchangeUiServer> model = Optional.empty();

  @Autowired ExchangeUiBackupService(
      UiPreconditions uiPreconditions,
      TreePathFactory treePathFactory,
      RestEndPoint restEndPoint,
      RestTemplate restTemplate,
      ExchangeUiModelIO exchangeUiModelIO,
      FullSystemBackupModel fullSystemBackupModel) {

    this.uiPreconditions = uiPreconditions;
    this.treePathFactory = treePathFactory;
    this.restEndPoint = restEndPoint;
    this.restTemplate = restTemplate;
    this.exchangeUiModelIO = exchangeUiModelIO;
    // Created once with an empty root path; each load swaps in a new editor rather than a new
    // state model.
    stateModel = new ExchangeUiSelectionStateModel(fullSystemBackupModel, treePathFactory.create());
  }

  public Optional<ExchangeUiServer> getBackupModel() {
    uiPreconditions.checkBackgroundThread();
    ExchangeTransferModel transferModel = restTemplate.getForObject(
        restEndPoint.getBaseUri() + "/exchange",
        ExchangeTransferModel.class);

    // Conversion runs after the GET, so a failed request leaves the previous model and editor in
    // place.
    return getExchangeUiServer(transferModel);
  }

  public Optional<ExchangeUiServer> getExchangeUiServer(ExchangeTransferModel transferModel) {
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    TreePath emptyPath = treePathFactory.create();
    // The selection model loads under the empty root path with User authority into a fresh editor,
    // so no rules from an earlier load carry over.
    SelectionIO.load(
        transferModel.getSelectionModel(),
        emptyPath,
        editor,
        Authority.User);

    // The editor must be set before the servers are built, since loadSortedServers receives
    // stateModel.
    stateModel.setEditor(editor);
    List<ExchangeUiServer> servers = exchangeUiModelIO.loadSortedServers(
        stateModel,
        transferModel.getServers(),
        false);
    // Zero servers yields an empty Optional; two or more throw an IllegalStateException before the
    // field changes.
    Preconditions.checkState(servers.size() <= 1, "multiple exchange servers unsupported");
    model = servers.stream().findAny();
    return model;
  }

  /**
   * The entry's tree path as strings, e.g. {serverName, databaseId} for a mailbox database, is
   * what both command bodies send as the node.
   */
  private String[] getEntryPath(ExchangeUiTreeEntry entry) {
    return entry.getPath().toStringArray();
  }

  public void include(ExchangeUiTreeEntry entry) {
    select("include", getEntryPath(entry));
  }

  public void exclude(ExchangeUiTreeEntry entry) {
    select("exclude", getEntryPath(entry));
  }

  public void remove(ExchangeUiTreeEntry entry) {
    select("remove", getEntryPath(entry));
  }

  public void clear(ExchangeUiTreeEntry entry) {
    select("clear", getEntryPath(entry));
  }

  /**
   * Forget alone goes through the model endpoint; the other four actions go through the selection
   * endpoint.
   */
  public void forget(ExchangeUiTreeEntry entry) {
    mutate("forget", getEntryPath(entry));
  }

  public boolean isFileVssEnabled() {
    uiPreconditions.checkBackgroundThread();
    return restTemplate.getForObject(
        restEndPoint.getBaseUri() + "/settings/backup.enable.vss",
        Boolean.class);
  }

  /**
   * Posts to /exchange/model a MutationCommand of kind "node" with one entry pairing cmd with the
   * node path.
   */
  private void mutate(String cmd, String[] node) {
    uiPreconditions.checkBackgroundThread();
    MutationCommand mutationCommand = new MutationCommand(
        "node",
        Collections.singletonList(new MutationCommand.Entry(cmd, node)));

    ResponseEntity<MutationCommandResult> exchangeMutation = restTemplate.postForEntity(
        restEndPoint.getBaseUri() + "/exchange/model",
        mutationCommand,
        MutationCommandResult.class);

    // Any reported error fails the call with an exception instead of returning normally.
    if (! exchangeMutation.getBody().getErrors().isEmpty()) {
      throw new IllegalStateException("mutate command was not processed");
    }
  }

  /**
   * Posts to /exchange/selection a SelectionCommand named cmd with an empty OptionalLong and one
   * "node" entry holding the path.
   */
  private void select(String cmd, String[] node) {
    uiPreconditions.checkBackgroundThread();
    SelectionCommand selectionCommand = new SelectionCommand(
        cmd,
        OptionalLong.empty(),
        Collections.singletonList(new SelectionCommand.Entry("node", node)));

    ResponseEntity<SelectionCommandResult> exchangeSelectionResult = restTemplate.postForEntity(
        restEndPoint.getBaseUri() + "/exchange/selection",
        selectionCommand,
        SelectionCommandResult.class);

    // As with mutate, a non-empty error list ends the call with an IllegalStateException.
    if (!exchangeSelectionResult.getBody().getErrors().isEmpty()) {
      throw new IllegalStateException("select command was not processed");
    }
  }

  /**
   * Has no thread check; the controller runs it through asyncRequestService.doCommand and then
   * resets its own model as well.
   */
  public void resetStateModel() {
    stateModel.reset();
    model.ifPresent(ExchangeUiBaseTreeEntry::resetState);
  }
}
