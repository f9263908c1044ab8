/*
 * Sends an Oracle RMAN database from the form to the server over REST and turns the reply into a
 * commit event. The tree path decides the operation: a one-element path is the server itself, so a
 * new database is created under it, and a longer path names an existing database to update. REST
 * errors become DatabaseUiCommitException whenever the server's error detail can be parsed.
 */
package com.jalvelio.ui.orarman;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.orarman.OracleRmanConnectionType;
import com.jalvelio.dto.orarman.OracleRmanDatabase;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

@Component
class DatabaseUiService {

    private final RestService restService;
    private final RestErrorInfoUtilities errorInfoUtilities;

    DatabaseUiService(RestService restService, RestErrorInfoUtilities errorInfoUtilities) {
        this.restService = restService;
        this.errorInfoUtilities = errorInfoUtilities;
    }

    public DatabaseUiCommitEvent commit(
            TreePath path,
            String username,
            Optional<String> password,
            OracleRmanConnectionType connectionType,
            String connectionName,
            String oracleHome,
            String outputPath,
            OptionalInt port)
    {
        // A one-element path means creating, so no name is sent; otherwise the last path element
        // is used as the database name.
        OracleRmanDatabase resource = new OracleRmanDatabase(
                path.getElementCount() == 1 ? Optional.empty() : Optional.of(path.getName()),
                username,
                password,
                connectionType,
                connectionName,
                oracleHome,
                outputPath,
                port,
                Optional.empty(),
                Collections.emptyList());
        try {
            // The first path element is always the server id, for both create and update.
            String serverId = path.getRoot().getName();
            if (path.getElementCount() == 1) {
                // For example, path [srv1] POSTs to oracle-rman/servers/srv1/databases, and if the
                // returned name is db7 the final path becomes [srv1, db7].
                OracleRmanDatabase database = restService.postForObject("oracle-rman/servers/{serverId}/databases", resource, OracleRmanDatabase.class, (Object[]) (new String[] { serverId }));
                // A created database must come back with a name; if it does not,
                // IllegalStateException is thrown, which the controller reports with its generic
                // failure text.
                return new DatabaseUiCommitEvent(path, path.append(database.getName().orElseThrow(IllegalStateException::new)), database);
            } else {
                Map<String, String> variables = ImmutableMap.of("serverId", serverId, "databaseId", path.getName());
                HttpEntity<OracleRmanDatabase> requestEntity = new HttpEntity<>(resource);
                // For example, path [srv1, db7] PUTs to oracle-rman/servers/srv1/databases/db7,
                // and the final path stays the same as the source path.
                ResponseEntity<OracleRmanDatabase> responseEntity = restService.exchange("oracle-rman/servers/{serverId}/databases/{databaseId}", HttpMethod.PUT, requestEntity, OracleRmanDatabase.class, variables);
                return new DatabaseUiCommitEvent(path, path, responseEntity.getBody());
            }
        } catch (RestClientResponseException ex) {
            // If no error detail can be parsed from the response, the original REST exception is
            // thrown unchanged instead.
            throw new DatabaseUiCommitException(
                errorInfoUtilities.parser().parse(ex)
                    .map(ErrorInfo::getDetail)
                    .orElseThrow(() -> ex));
        }
    }
}
