/*
 * Serves /hyperv endpoints that report on and change the Hyper-V feature. The read endpoints call
 * the feature service directly. POSTs to model and selection pass the request body to a mutation
 * or selection command handler, and that handler returns the complete ResponseEntity. The
 * controller builds both handlers itself around the same feature service and tree path factory.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVStatusTransferModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.service.hyperv.HyperVFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/hyperv")
public class HyperVController {

    /**
     * Kept for the read endpoints; each handler holds its own reference to the same service.
     */
    private final HyperVFeature featureService;

    private final MutationCommandHandler mutationCommandHandler;
    private final SelectionCommandHandler selectionCommandHandler;

    /**
     * Both handlers are created per controller, not injected, and share the same feature service
     * and path factory.
     */
    @Autowired
    public HyperVController(TreePathFactory treePathFactory, HyperVFeature featureService) {
        this.featureService = featureService;
        this.mutationCommandHandler = new MutationCommandHandler(treePathFactory, featureService);
        this.selectionCommandHandler = new SelectionCommandHandler(treePathFactory, featureService);
    }

    /**
     * The relative value resolves to GET /hyperv/supported.
     */
    @RequestMapping(value = "supported", method = RequestMethod.GET)
    public boolean isSupported() {
        return featureService.isSupported();
    }

    @RequestMapping(value = "running", method = RequestMethod.GET)
    public boolean isRunning() {
        return featureService.isRunning();
    }

    /**
     * Calls the feature service twice, so enabled and running are read separately rather than as
     * one snapshot.
     */
    @RequestMapping(value = "status", method = RequestMethod.GET)
    public HyperVStatusTransferModel getStatus() {
        return new HyperVStatusTransferModel(featureService.isEnabled(), featureService.isRunning());
    }

    /**
     * No value is given, so this is GET /hyperv itself; the transfer model is returned exactly as
     * the feature service builds it.
     */
    @RequestMapping(method = RequestMethod.GET)
    public HyperVTransferModel getModel() {
        return featureService.getTransferModel();
    }

    /**
     * Despite the method name, every mutation command posted to "model" goes through the handler,
     * which builds the whole response.
     */
    @RequestMapping(value = "model", method = RequestMethod.POST)
    public ResponseEntity<?> forget(@RequestBody MutationCommand command) {
        return mutationCommandHandler.processCommand(command);
    }

    /**
     * As with mutations, the selection handler decides both status and body; the controller adds
     * nothing.
     */
    @RequestMapping(value = "selection", method = RequestMethod.POST)
    public ResponseEntity<?> selectPath(@RequestBody SelectionCommand command) {
        return selectionCommandHandler.processCommand(command);
    }
}
