/*
 * Exposes the system-state feature over HTTP under /systemstate. Read-only GET endpoints report
 * the support, enabled and running flags and a freshly updated model. Two POST endpoints pass
 * mutation and selection commands to handler objects. Both handlers are built in the constructor
 * around the same TreePathFactory and SystemStateFeature, so reads and commands all act on the one
 * injected feature service.
 */
package com.jalvelio.agentservice.web.systemstate;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.systemstate.SystemStateStatusTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.systemstate.SystemStateFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/systemstate")
class SystemStateController {

    private final SystemStateFeature featureService;
    private final MutationCommandHandler mutationCommandHandler;
    private final SelectionCommandHandler selectionCommandHandler;

    @Autowired
    public SystemStateController(TreePathFactory treePathFactory, SystemStateFeature featureService) {
        this.featureService = featureService;
        this.mutationCommandHandler = new MutationCommandHandler(treePathFactory, featureService);
        this.selectionCommandHandler = new SelectionCommandHandler(treePathFactory, featureService);
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isSystemStateSupported() {
        return featureService.isSupported();
    }

    @RequestMapping(value = "/running", method = RequestMethod.GET)
    public boolean isSystemStateRunning() {
        return featureService.isRunning();
    }

    @GetMapping("/status")
    public SystemStateStatusTransferModel getStatus() {
        // Each flag is read by its own call, in the order supported, enabled, running, and the
        // three values are packed into one status object.
        return new SystemStateStatusTransferModel(
                featureService.isSupported(),
                featureService.isEnabled(),
                featureService.isRunning()
        );
    }

    @RequestMapping(method = RequestMethod.GET)
    public SystemStateTransferModel getSystemStateModel() {
        // updateModel runs first and its result goes to createTransferModel, so every GET
        // refreshes the model before converting it for the response.
        return featureService.createTransferModel(featureService.updateModel());
    }

    /**
     * The path has no leading slash; Spring joins it to the class-level mapping either way, giving
     * /systemstate/model.
     */
    @RequestMapping(value = "model", method = RequestMethod.POST)
    public ResponseEntity<?> mutateSystemStateModel(@RequestBody MutationCommand command) {
        // The handler builds the whole response, status included, and it is returned unchanged.
        return mutationCommandHandler.processCommand(command);
    }

    @RequestMapping(value = "/selection", method = RequestMethod.POST)
    public ResponseEntity<?> selectSystemStatePath(@RequestBody SelectionCommand command) {
        return selectionCommandHandler.processCommand(command);
    }
}
