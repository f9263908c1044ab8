/*
 * Serves the /exchange REST endpoints, registered only when WindowsCondition matches. Status
 * queries go directly to ExchangeFeature. Model mutations and path selections go to
 * MutationCommandHandler and SelectionCommandHandler. The constructor builds both handlers around
 * the same TreePathFactory and ExchangeFeature instances, so all three paths share one feature
 * object.
 */
package com.jalvelio.agentservice.web.exchange;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeStatusTransferModel;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.exchange.ExchangeFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/exchange")
@Conditional(WindowsCondition.class)
public class ExchangeController {

	private final ExchangeFeature featureService;
	private final MutationCommandHandler mutationCommandHandler;
	private final SelectionCommandHandler selectionCommandHandler;

	@Autowired
	public ExchangeController(TreePathFactory treePathFactory, ExchangeFeature featureService) {
		this.featureService = featureService;
		// The handlers are created here rather than injected, so each controller instance owns its
		// own pair.
		mutationCommandHandler = new MutationCommandHandler(treePathFactory, featureService);
		selectionCommandHandler = new SelectionCommandHandler(treePathFactory, featureService);
	}

	@RequestMapping(value = "/supported", method = RequestMethod.GET)
	public boolean isExchangeSupported() {
		return featureService.isSupported();
	}

	@RequestMapping(value = "/running", method = RequestMethod.GET)
	public boolean isExchangeRunning() {
		return featureService.isRunning();
	}

	@GetMapping(path = "/status")
	public ExchangeStatusTransferModel getStatus() {
		// Joins the enabled and running flags into one response. They are read by two separate
		// calls, not as a single snapshot.
		return new ExchangeStatusTransferModel(featureService.isEnabled(), featureService.isRunning());
	}

	@RequestMapping(method = RequestMethod.GET)
	public ExchangeTransferModel getExchangeModel() {
		return featureService.getTransferModel();
	}

	@RequestMapping(value = "model", method = RequestMethod.POST)
	public ResponseEntity<?> mutateExchangeModel(@RequestBody MutationCommand command) {
		// The handler builds the whole ResponseEntity, including its status, and this method
		// passes it on unchanged.
		return mutationCommandHandler.processCommand(command);
	}

	@RequestMapping(value = "selection", method = RequestMethod.POST)
	public ResponseEntity<?> selectExchangePath(@RequestBody SelectionCommand command) {
		return selectionCommandHandler.processCommand(command);
	}
}
