/*
 * Exposes Oracle RMAN server and database management over HTTP under /oracle-rman by delegating to
 * OracleRmanService. Private map overloads turn service and settings objects into transfer models,
 * choosing the overload from each element's static type. Create and update calls go through
 * handleRmanExceptions, which turns SQL-caused connection failures into a 400 error body. Mutation
 * and selection commands are passed to handlers built in the constructor from the same tree path
 * factory and service.
 */
package com.jalvelio.agentservice.web.orarman;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.jalvelio.agentservice.web.mutation.MutationCommandHandler;
import com.jalvelio.agentservice.web.selection.SelectionCommandHandler;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.orarman.OracleRmanDatabase;
import com.jalvelio.dto.orarman.OracleRmanDatabaseListTransferModel;
import com.jalvelio.dto.orarman.OracleRmanServer;
import com.jalvelio.dto.orarman.OracleRmanServerListTransferModel;
import com.jalvelio.dto.orarman.OracleRmanTableSpace;
import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.orarman.OracleRmanConnectionException;
import com.jalvelio.orarman.OracleRmanService;
import com.jalvelio.orarman.interop.HealthCheckResults;
import com.jalvelio.orarman.settings.OracleRmanDiscoveredServer;
import com.jalvelio.orarman.settings.OracleRmanOnDiskSettings;
import com.jalvelio.validation.response.ErrorInfo;
import com.talrotro.shared.util.ExceptionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/oracle-rman")
public class OracleRmanController {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleRmanController.class);

    private final OracleRmanService oracleRmanService;
    private final SelectionCommandHandler selectionCommandHandler;
    private final MutationCommandHandler mutationCommandHandler;
    private final CredentialsManagerService credentialsManager;
    private final StringResource strRes;

    @Autowired
    public OracleRmanController(OracleRmanService oracleRmanService,
                               TreePathFactory treePathFactory,
                               CredentialsManagerService credentialsManager,
                               StringResource strRes) {

        this.oracleRmanService = oracleRmanService;
        this.credentialsManager = credentialsManager;
        this.strRes = strRes;
        // The handlers are created with new rather than injected, so both work on this
        // controller's OracleRmanService instance.
        this.selectionCommandHandler = new SelectionCommandHandler(treePathFactory, oracleRmanService);
        this.mutationCommandHandler = new MutationCommandHandler(treePathFactory, oracleRmanService);
    }

    @RequestMapping(value = "/supported", method = GET)
    public boolean isSupported() {

        // The service's flag is returned as the whole response body.
        return this.oracleRmanService.isSupported();
    }

    /**
     * A discovered server carries its databases inline, each converted by the
     * OracleRmanDiscoveredServer.Database overload below.
     */
    private OracleRmanServer map(OracleRmanDiscoveredServer server) {

        return new OracleRmanServer(
                server.getHost(),
                server.getDatabases().stream()
                        .map(it -> map(it))
                        .collect(Collectors.toList()));
    }

    /**
     * Only connection details and the username are copied; no password or tablespace data reaches
     * the transfer model.
     */
    private OracleRmanServerListTransferModel.Database map(OracleRmanDiscoveredServer.Database database) {

        return new OracleRmanServerListTransferModel.Database(
                database.getUsername(),
                database.getConnectionType(),
                database.getConnectionName(),
                database.getOracleHome(),
                database.getOutputPath(),
                database.getPort());
    }

    /**
     * Configured servers are listed with an empty database list; their databases are fetched
     * separately through the /servers/{serverId}/databases endpoint.
     */
    private OracleRmanServer map(OracleRmanOnDiskSettings.Server server) {

        return new OracleRmanServer(
                server.getHost(),
                Collections.emptyList());
    }

    /**
     * The username is looked up from the credentials store by the stored credentials id; if that
     * lookup returns an empty Optional, "sys" is reported instead.
     */
    private OracleRmanDatabase map(OracleRmanOnDiskSettings.Database database) {
        String username = credentialsManager
                .getCredentialTransferModel(database.getCredentialsId())
                .map(CredentialsModel::getUsername)
                .orElse("sys");

        // The password slot is always Optional.empty(), so stored passwords are never sent back.
        // Optional.of needs a non-null database name, or it throws NullPointerException.
        return new OracleRmanDatabase(
                Optional.of(database.getName()),
                username,
                Optional.empty(),
                database.getConnectionType(),
                database.getConnectionName(),
                database.getOracleHome(),
                database.getOutputPath(),
                database.getPort(),
                database.getError(),
                database.getTableSpaces().stream().map(this::map).collect(Collectors.toList()));
    }

    /**
     * Copies the five tablespace fields one to one, with logging as a boolean.
     */
    private OracleRmanTableSpace map(OracleRmanOnDiskSettings.TableSpace tableSpace) {

        return new OracleRmanTableSpace(
                tableSpace.getName(),
                tableSpace.getStatus(),
                tableSpace.getContents(),
                tableSpace.getAllocType(),
                tableSpace.isLogging());
    }

    @RequestMapping(value = "/servers", method = GET)
    public OracleRmanServerListTransferModel getServers() {

        // Discovered and configured servers are kept in two separate lists; the transfer model
        // receives them in that order.
        List<OracleRmanServer> discovered = oracleRmanService.getDiscoveredServers().stream()
                .map(it -> map(it))
                .collect(Collectors.toList());

        List<OracleRmanServer> configured = oracleRmanService.getConfiguredServers().stream()
                .map(it -> map(it))
                .collect(Collectors.toList());

        return new OracleRmanServerListTransferModel(discovered, configured);
    }

    @RequestMapping(value = "/servers/{serverId}/databases", method = GET)
    public OracleRmanDatabaseListTransferModel getDatabases(@PathVariable("serverId") String serverId) {

        // Each element is a stored settings database, so the overload that resolves the username
        // through the credentials manager and blanks the password is used.
        List<OracleRmanDatabase> databases = oracleRmanService.getDatabases(serverId).stream()
                .map(it -> map(it))
                .collect(Collectors.toList());

        return new OracleRmanDatabaseListTransferModel(databases);
    }

    @RequestMapping(value = "/servers/{serverId}/databases", method = POST)
    public ResponseEntity<?> createDatabase(@PathVariable("serverId") String serverId,
                                            @RequestBody OracleRmanDatabase database) throws IOException, SQLException {
        try {
            // The password from the request body goes to the service but not into the response,
            // because the mapped result always carries an empty password.
            return ResponseEntity.ok(
                    map(oracleRmanService.addDatabase(
                            serverId,
                            database.getUsername(),
                            database.getPassword(),
                            database.getConnectionType(),
                            database.getConnectionName(),
                            database.getOracleHome(),
                            database.getOutputPath(),
                            database.getPort())));
        } catch (OracleRmanConnectionException ex) {
            // SQL-caused connection failures return a 400 here; any other connection failure is
            // rethrown and leaves this method.
            return handleRmanExceptions(ex);
        }
    }

    @RequestMapping(value = "/servers/{serverId}/databases/{databaseId}", method = PUT)
    public ResponseEntity<?> updateDatabase(@PathVariable("serverId") String serverId,
                                            @PathVariable("databaseId") String databaseId,
                                            @RequestBody OracleRmanDatabase database) throws IOException, SQLException {
        try {
            // Works like createDatabase, except that databaseId picks the existing entry to edit.
            return ResponseEntity.ok(
                    map(oracleRmanService.editDatabase(
                            serverId,
                            databaseId,
                            database.getUsername(),
                            database.getPassword(),
                            database.getConnectionType(),
                            database.getConnectionName(),
                            database.getOracleHome(),
                            database.getOutputPath(),
                            database.getPort())));
        } catch (OracleRmanConnectionException ex) {
            return handleRmanExceptions(ex);
        }
    }

    // Connection failures caused by an SQL error become a 400 response; anything else is rethrown.
    private ResponseEntity<?> handleRmanExceptions(OracleRmanConnectionException ex) {
        Optional<SQLException> sqlEx = ExceptionUtils.getCausalException(ex, SQLException.class);
        if(sqlEx.isPresent())
        {
            // The full exception is logged on the server, while the client gets only the trimmed
            // SQL message.
            LOGGER.error(strRes.getString("orarman.save.database.failed"), ex);
            // The type is built by joining the base URL string with the generic type string. The
            // detail needs a non-null SQL message, because trim is called on it.
            ErrorInfo errorInfo = ErrorInfo.builder()
                    .type(strRes.format("validation.type.base.url") + strRes.format("validation.type.generic"))
                    .title(HttpStatus.BAD_REQUEST.getReasonPhrase())
                    .detail(strRes.format("orarman.could.not.connect.to.oracle.instance.0", sqlEx.get().getMessage().trim()))
                    .build();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorInfo);
        }
        // Rethrowing without a throws clause compiles only because OracleRmanConnectionException
        // is unchecked. The original exception therefore reaches Spring's normal error handling.
        throw ex;
    }

    @RequestMapping(value = "/servers/{serverId}/databases/{databaseId}/health-check", method = GET)
    public HealthCheckResults getRmanTest(@PathVariable("serverId") String serverId,
                                          @PathVariable("databaseId") String databaseId)
            throws SQLException {

        // Java evaluates the arguments left to right, so the RMAN test runs before the network
        // test, both for the same server and database. An SQLException from either one propagates
        // to the caller.
        return new HealthCheckResults(
                oracleRmanService.rmanTest(serverId, databaseId),
                oracleRmanService.netConnectionTest(serverId, databaseId));
    }

    @RequestMapping(value = "/mutation", method = POST)
    public ResponseEntity<?> mutate(@RequestBody MutationCommand command) {

        // The handler builds the whole response, including its status, so this endpoint adds
        // nothing of its own.
        return this.mutationCommandHandler.processCommand(command);
    }

    @RequestMapping(value = "/selection", method = POST)
    public ResponseEntity<?> select(@RequestBody SelectionCommand command) {

        // Same pattern as mutate, using the selection handler built from the same service.
        return this.selectionCommandHandler.processCommand(command);
    }
}
