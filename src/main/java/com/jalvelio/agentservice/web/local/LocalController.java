/*
 * Serves the local backup feature under /local. GET returns the feature's transfer model. The
 * file, mutation and selection endpoints take POST bodies. File listing builds a FilesModel for
 * the requested path, converts it to a transfer Node and wraps it in a FilesResponse. Mutation and
 * selection commands go to dedicated handlers, which this controller creates itself and which
 * share one TreePathFactory.
 */
package com.jalvelio.agentservice.web.local;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.service.local.LocalFeatureService;
import com.google.common.annotations.VisibleForTesting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/local")
class LocalController {
	/**
	 * Converts service-side FilesModel trees into transfer Nodes. It is built once in the
	 * constructor from the shared TreePathFactory.
	 */
	private final FilesModelIO modelIO;

	private final LocalFeatureService localFeatureService;

	private final SelectionCommandHandler selectionCommandHandler;
	private final MutationCommandHandler mutationCommandHandler;

	@Autowired
	LocalController(final LocalFeatureService localFeatureService, final BackupSetService backupSetService, final TreePathFactory treePathFactory) {
		// Production wiring takes the local selectable feature service from BackupSetService and
		// then delegates, so both constructors build the helpers the same way.
		this(localFeatureService, backupSetService.getLocalSelectableFeatureService(), treePathFactory);
	}

	/**
	 * Tests can pass a SelectableFeatureService directly, without supplying a BackupSetService.
	 */
	@VisibleForTesting
	LocalController(final LocalFeatureService localFeatureService, final SelectableFeatureService localFeatureModelDescriptor, final TreePathFactory treePathFactory) {
		this.localFeatureService = localFeatureService;
		modelIO = new FilesModelIO(treePathFactory);

		// Selection commands are checked against the selectable feature service. Mutations instead
		// act on LocalFeatureService.
		selectionCommandHandler = new SelectionCommandHandler(treePathFactory, localFeatureModelDescriptor);
		mutationCommandHandler = new MutationCommandHandler(treePathFactory, localFeatureService);
	}

	@RequestMapping(method = RequestMethod.GET)
	public LocalTransferModel getLocalModel() {
		return localFeatureService.getTransferModel(true);
	}

	@RequestMapping(value = "/model", method = RequestMethod.POST)
	public ResponseEntity<?> mutateLocalModel(@RequestBody final MutationCommand command) {
		// The handler's ResponseEntity is returned unchanged, so the status and body are decided
		// by MutationCommandHandler.
		return mutationCommandHandler.processCommand(command);
	}

	@RequestMapping(value = "/files", method = RequestMethod.POST)
	public FilesResponse listLocalFiles(@RequestBody final FilesRequest request) {
		// The request path goes to the service without any check or normalisation here.
		final FilesModel filesModel = localFeatureService.buildModel(request.getPath());
		final Node transferNode = modelIO.convert(filesModel);
		return new FilesResponse(transferNode);
	}

	@RequestMapping(value = "/selection", method = RequestMethod.POST)
	public ResponseEntity<?> selectLocalPath(@RequestBody final SelectionCommand command) {
		// As with mutations, the status comes entirely from the selection handler.
		return selectionCommandHandler.processCommand(command);
	}
}
