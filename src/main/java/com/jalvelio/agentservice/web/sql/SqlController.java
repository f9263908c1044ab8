/*
 * Serves HTTP endpoints under /sql that report the state of a single SqlFeature and pass mutation
 * and selection commands on to handlers. The constructor gives that same SqlFeature to both
 * handlers, so the read endpoints and the command endpoints all work on one feature instance.
 */
package com.jalvelio.agentservice.web.sql;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.sql.SqlStatusTransferModel;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.sql.SqlFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Package-private, but Spring still registers it through component scanning, on Windows only;
 * AlternateSqlController answers the same paths elsewhere.
 */
@RestController
@RequestMapping("/sql")
@Conditional(WindowsCondition.class)
class SqlController {
    /**
     * Held here for the plain read endpoints; the handlers get the same instance through the
     * constructor rather than from this field.
     */
    private final SqlFeature featureService;
    private final MutationCommandHandler mutationCommandHandler;
    private final SelectionCommandHandler selectionCommandHandler;

    @Autowired
    public SqlController(TreePathFactory treePathFactory, SqlFeature featureService) {
        this.featureService = featureService;
        // The handlers are built with new instead of being injected, so each controller owns its
        // own pair, and both share the injected TreePathFactory and SqlFeature.
        this.mutationCommandHandler = new MutationCommandHandler(treePathFactory, featureService);
        this.selectionCommandHandler = new SelectionCommandHandler(treePathFactory, featureService);
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isSqlSupported() {
        return featureService.isSupported();
    }
    @RequestMapping(value = "/running", method = RequestMethod.GET)
    public boolean isSqlRunning() {
        return featureService.isRunning();
    }
    /**
     * With no value set, this GET answers the bare /sql path and returns the whole transfer model.
     */
    @RequestMapping(method = RequestMethod.GET)
    public SqlTransferModel getSqlModel() {
        return featureService.getTransferModel();
    }
    @RequestMapping(value = "/model", method = RequestMethod.POST)
    public ResponseEntity<?> mutateSystemStateModel(@RequestBody MutationCommand command) {
        return mutationCommandHandler.processCommand(command);
    }
    @RequestMapping(value = "/selection", method = RequestMethod.POST)
    public ResponseEntity<?> selectSqlPath(@RequestBody SelectionCommand command) {
        return selectionCommandHandler.processCommand(command);
    }
    /**
     * Enabled and running are read in two separate calls, so the pair can disagree if the state
     * changes between them.
     */
    @GetMapping("/status")
    public SqlStatusTransferModel getStatus() {
        return new SqlStatusTransferModel(featureService.isEnabled(), featureService.isRunning());
    }
}
