/*
 * Serves the VSS endpoints under /vss when WindowsCondition matches, backed by a
 * GenericVssFeatureService that answers the support and running checks and supplies the current
 * model. The model route reads that model and passes it through GenericVssModelIO to build the
 * transfer object returned as the response body. POSTed selection commands go to a
 * SelectionCommandHandler, which this class builds around the same feature service and a
 * TreePathFactory.
 */
package com.jalvelio.agentservice.web.vss;

import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.generic.GenericVssFeatureService;
import com.jalvelio.service.generic.GenericVssModelIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@RequestMapping(value = "/vss")
@Conditional(WindowsCondition.class)
public class GenericVssController {

    private final GenericVssModelIO modelIO;

    private final GenericVssFeatureService featureService;

    private final SelectionCommandHandler selectionCommandHandler;

    @Autowired
    public GenericVssController(TreePathFactory treePathFactory, GenericVssModelIO modelIO, GenericVssFeatureService featureService) {
        this.modelIO = modelIO;
        this.featureService = featureService;
        // The handler is created here rather than injected, so it works on this controller's own
        // featureService instance.
        this.selectionCommandHandler = new SelectionCommandHandler(treePathFactory, featureService);
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isGenericVssSupported() {
        return featureService.isSupported();
    }

    @RequestMapping(value = "/running", method = RequestMethod.GET)
    public boolean isGenericVssRunning() {
        return featureService.isRunning();
    }

    @RequestMapping(method = RequestMethod.GET)
    public GenericVssTransferModel getGenericVssModel() {
        // save is called here to turn the service's model into the GenericVssTransferModel sent
        // back as the response body.
        return modelIO.save(featureService.getModel());
    }

    @RequestMapping(value = "selection", method = RequestMethod.POST)
    public ResponseEntity<?> selectGenericVssPath(@RequestBody SelectionCommand command) {
        // The handler decides the status and body of the reply; the relative "selection" mapping
        // resolves to /vss/selection.
        return selectionCommandHandler.processCommand(command);
    }
}
