/*
 * REST endpoints under /vss/generic expose a generic VSS feature: whether it is supported, its
 * transfer model, path selection commands and its status. Every endpoint except /supported first
 * checks featureService.isSupported(). When the feature is unsupported they throw
 * VssUnsupportedException, which Spring answers with 403 "VSS unsupported".
 */
package com.jalvelio.agentservice.web.vss.generic;

import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.vss.generic.GenericVssStatusTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.service.generic.GenericVssFeature;

import io.swagger.v3.oas.annotations.Hidden;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Hidden from the generated OpenAPI documentation; the endpoints are still served. Named apart
 * from the Windows /vss controller of the same simple name.
 */
@Hidden
@RestController("genericVssFeatureController")
@RequestMapping(value = "/vss/generic")
public class GenericVssController {

    private final GenericVssFeature featureService;
    private final SelectionCommandHandler selectionCommandHandler;

    @Autowired
    public GenericVssController(TreePathFactory treePathFactory, GenericVssFeature featureService) {
        this.featureService = featureService;
        // The handler is built here around the same featureService, so selections act on the
        // service the other endpoints read.
        this.selectionCommandHandler = new SelectionCommandHandler(treePathFactory, featureService);
    }

    @GetMapping(value = "/supported")
    public boolean isGenericVssSupported() {
        return featureService.isSupported();
    }

    @GetMapping
    public GenericVssTransferModel getGenericVssModel() {
        if (!featureService.isSupported()) {
            throw new VssUnsupportedException();
        }
        return featureService.getTransferModel();
    }

    /**
     * The mapping has no leading slash, and Spring joins it with the class mapping to
     * /vss/generic/selection.
     */
    @PostMapping(value = "selection")
    public ResponseEntity<?> selectGenericVssPath(@RequestBody SelectionCommand command) {
        if (!featureService.isSupported()) {
            throw new VssUnsupportedException();
        }
        return selectionCommandHandler.processCommand(command);
    }

    @GetMapping("/status")
    public GenericVssStatusTransferModel getStatus() {
        if (!featureService.isSupported()) {
            throw new VssUnsupportedException();
        }
        // After the guard, isSupported() is true here, so the status always carries true along
        // with the enabled flag.
        return new GenericVssStatusTransferModel(featureService.isSupported(), featureService.isEnabled());
    }

    /**
     * This is unchecked, so the handler methods need no throws clause.
     */
    @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "VSS unsupported")
    private static class VssUnsupportedException extends RuntimeException {
    }
}
