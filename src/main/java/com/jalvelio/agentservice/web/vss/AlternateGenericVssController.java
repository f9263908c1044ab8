/*
 * Stands in for the VSS endpoints when NotWindowsCondition matches. It answers the same /vss
 * routes as GenericVssController, so Spring's @Conditional checks decide which of the two is
 * registered. The status queries always answer false. The model and selection routes never return
 * a value; they throw VssUnsupportedException, which Spring turns into an HTTP 403 reply.
 */
package com.jalvelio.agentservice.web.vss;

import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.service.config.conditions.NotWindowsCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Springfox leaves these routes out of the API documentation it generates.
 */
@ApiIgnore
@RestController
@RequestMapping(value = "/vss")
@Conditional(NotWindowsCondition.class)
public class AlternateGenericVssController {

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isGenericVssSupported() {
        return false;
    }

    @RequestMapping(value = "/running", method = RequestMethod.GET)
    public boolean isGenericVssRunning() {
        return false;
    }

    @RequestMapping(method = RequestMethod.GET)
    public GenericVssTransferModel getGenericVssModel() {
        // Throwing here, rather than returning null, gives callers a 403 with the reason "VSS
        // unsupported" instead of an empty body.
        throw new VssUnsupportedException();
    }

    @RequestMapping(value = "selection", method = RequestMethod.POST)
    public ResponseEntity<?> selectGenericVssPath(@RequestBody SelectionCommand command) {
        throw new VssUnsupportedException();
    }

    @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "VSS unsupported")
    public static class VssUnsupportedException extends RuntimeException {
    }
}
