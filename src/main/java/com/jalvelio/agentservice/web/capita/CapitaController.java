/*
 * Registered only where WindowsCondition matches. Every endpoint delegates to
 * CapitaFeatureService, which returns a map from CapitaTask to Response. The controller then reads
 * one task's Response in one of two ways: through a visitor that extracts its content (transfer
 * model, database list), or through CapitaValidationInspector, which picks an HTTP status or
 * CapitaServerResponse. Three exception handlers log a specific failure at error level and return
 * a CapitaServerResponse value as the body in place of the exception.
 */
package com.jalvelio.agentservice.web.capita;

import com.jalvelio.capita.CapitaDuplicateServerNameException;
import com.jalvelio.capita.CapitaWhitespacePasswordException;
import com.jalvelio.capita.InvalidCapitaModelConfigurationException;
import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.common.request.Response;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaDatabaseRequestServerModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaServerResponse;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/capita")
@Conditional(WindowsCondition.class)
public class CapitaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaController.class);

    private final CapitaFeatureService capitaFeatureService;
    private final CapitaValidationInspector capitaValidationInspector;

    @Autowired
    public CapitaController(CapitaFeatureService capitaFeatureService) {
        this.capitaFeatureService = capitaFeatureService;
        // The inspector holds no state and is created directly rather than injected.
        this.capitaValidationInspector = new CapitaValidationInspector();
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isCapitaSupported() {
        return capitaFeatureService.isSupported();
    }

    @RequestMapping(value = "/modules/{module}", method = RequestMethod.GET)
    public CapitaTransferModel getCaptitaModule(@PathVariable("module") CapitaModule capitaModule) {
        CapitaTransferModelVisitor visitor = new CapitaTransferModelVisitor();
        Map<CapitaTask, Response> tasks = capitaFeatureService.getTransferModel(capitaModule);
        // The visitor takes content from both Success and Failure, so a failed TRANSFER_MODEL task
        // still returns whatever content it carries.
        tasks.get(CapitaTask.TRANSFER_MODEL).accept(visitor);
        return visitor.getCapitaTransferModel();
    }

    @RequestMapping(value = "/modules/{module}", method = RequestMethod.POST)
    public ResponseEntity<Map<CapitaTask, Response>> setCapitaModule(@PathVariable("module") CapitaModule capitaModule,
                                                                     @RequestBody CapitaUserModuleModel moduleModel) {
        Map<CapitaTask, Response> tasks = capitaFeatureService.setModule(capitaModule, moduleModel);
        // Returns 200 only when WRITE_JSON is present and successful, otherwise 422. The full task
        // map is the body in both cases.
        return capitaValidationInspector.validateSetModule(tasks);
    }

    @RequestMapping(value = "/path", method = RequestMethod.POST)
    public ResponseEntity<Map<CapitaTask, Response>> setSimsPath(@RequestBody String path) {
        Map<CapitaTask, Response> tasks = capitaFeatureService.setPath(path);
        // Setting the path reuses the module rule, so the WRITE_JSON result alone decides the
        // status here as well.
        return capitaValidationInspector.validateSetModule(tasks);
    }

    @RequestMapping(value = "/server/databases", method = RequestMethod.POST)
    public List<CapitaBaseDatabaseModel> getCapitaDatabases(@RequestBody CapitaDatabaseRequestServerModel server) {
        CapitaDatabaseListVisitor visitor = new CapitaDatabaseListVisitor();
        Map<CapitaTask, Response> tasks = capitaFeatureService.getDatabases(server);
        // Without a DATABASE_RETRIEVAL entry the result is an empty list rather than null.
        if(tasks.containsKey(CapitaTask.DATABASE_RETRIEVAL)) {
            tasks.get(CapitaTask.DATABASE_RETRIEVAL).accept(visitor);
            return visitor.getDatabases();
        }
        return Collections.emptyList();
    }

    @RequestMapping(value = "/server/test", method = RequestMethod.POST)
    public CapitaServerResponse checkServerSetup(@RequestBody CapitaVerifyServerModel server) {
        Map<CapitaTask, Response> tasks = capitaFeatureService.checkServerConnection(server);
        // The connection result is checked before the dump location. See CapitaValidationInspector
        // for how each combination maps to a response.
        return capitaValidationInspector.validateTestServerConfiguration(tasks);
    }

    @RequestMapping(method = RequestMethod.DELETE)
    public void removeCapita() throws IOException {
        capitaFeatureService.removeModel();
    }

    @ExceptionHandler(CapitaDuplicateServerNameException.class)
    CapitaServerResponse handleDuplicateServername(CapitaDuplicateServerNameException exception) {
        LOGGER.error(exception.getMessage(), exception);
        return CapitaServerResponse.DUPLICATE_SERVER;
    }

    @ExceptionHandler(InvalidCapitaModelConfigurationException.class)
    CapitaServerResponse handleInvalidCapitaModel(InvalidCapitaModelConfigurationException exception) {
        LOGGER.error(exception.getMessage(), exception);
        return CapitaServerResponse.UNPROCESSABLE_ENTITY;
    }

    @ExceptionHandler(CapitaWhitespacePasswordException.class)
    CapitaServerResponse handleWhiteSpaceInPassword(CapitaWhitespacePasswordException exception) {
        LOGGER.error(exception.getMessage(), exception);
        return CapitaServerResponse.WHITESPACE_PASSWORD;
    }
}
