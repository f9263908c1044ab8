/*
 * Talks to SQL Server through connections from SqlServerConnectionFactory. verifyConnection tests
 * credentials by opening and closing a connection and returns a Success or Failure response.
 * listDatabases reads every row of sys.databases into the caller's set of database models, and
 * records a connection failure in the caller's task map under SQL_CONNECTION. Both methods catch
 * SQLException and ClassNotFoundException, so callers see failures as responses rather than
 * exceptions.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.common.ServerName;
import com.jalvelio.capita.common.SqlServerConnectionFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.SqlDatabaseStatus;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaState;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaSqlServerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaSqlServerService.class);

    private final StringResource strRes;
    private final SqlServerConnectionFactory sqlServerConnectionFactory;

    /**
     * @param strRes                      the {@link StringResource} to do the translation
     */
    public CapitaSqlServerService(StringResource strRes, SqlServerConnectionFactory sqlServerConnectionFactory) {
        this.strRes = strRes;
        this.sqlServerConnectionFactory = sqlServerConnectionFactory;
    }

    Response verifyConnection(ServerName server, CredentialsModel credentials) {
        String username = credentials.getUsername();
        String password = credentials.getPassword();
        try {
            // The connection is closed at once because opening it is the whole test.
            sqlServerConnectionFactory.connect(server, username, password).close();
            return new Response.Success(MessageFormat.format(strRes.getString("capita.sql.successful.connection.0"), server));
        } catch (SQLException ex) {
            LOGGER.error(
                    MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server), ex);
            // For SQL errors the driver's own message is returned to the caller, while the log
            // gets the translated text together with the stack trace.
            return new Response.Failure(ex.getMessage());
        } catch (ClassNotFoundException ex) {
            String message = MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server);
            LOGGER.error(message, ex);
            // When the driver class cannot be loaded, the caller receives the translated failure
            // text instead of the exception message.
            return new Response.Failure(message);
        }
    }

    void listDatabases(ServerName server, CredentialsModel credentials, Map<CapitaTask, Response> tasks,
                       Set<CapitaBaseDatabaseModel> databases, Map<String, UUID> databaseNameReferences) {
        try {
            String username = credentials.getUsername();
            String password = credentials.getPassword();
            // Try-with-resources closes the connection even when the query throws. A failing query
            // is then caught below and recorded under SQL_CONNECTION, the same as a failed
            // connection.
            try (Connection con = sqlServerConnectionFactory.connect(server, username, password)) {
                String SqlStatement = "SELECT name, state FROM sys.databases";
                queryConnection(con, SqlStatement, databases, databaseNameReferences);
            }
        } catch (SQLException ex) {
            LOGGER.error(
                    MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server), ex
            );
            tasks.put(CapitaTask.SQL_CONNECTION,
                    new Response.Failure(ex.getMessage()));
        } catch (ClassNotFoundException ex) {
            String message = MessageFormat.format(strRes.getString("capita.sql.failed.connection.0"), server);
            LOGGER.error(message, ex);
            tasks.put(CapitaTask.SQL_CONNECTION,
                    new Response.Failure(message));
        }
    }

    private void queryConnection(Connection con, String sqlStatement, Set<CapitaBaseDatabaseModel> databases,
                                 Map<String, UUID> databaseNameReferences) throws SQLException {
        // Closing the statement also closes its result set under JDBC rules, so the set is
        // released even if reading a row throws.
        try (Statement stmt = con.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sqlStatement);
            while (resultSet.next()) {
                // Rows are added to the caller's set one by one, so if a later row fails the set
                // already holds the models built so far.
                databases.add(addDatabase(resultSet, databaseNameReferences));
            }
            resultSet.close();
        }
    }

    private CapitaBaseDatabaseModel addDatabase(ResultSet resultSet, Map<String, UUID> databaseNameReferences) throws SQLException {
        String databaseName = resultSet.getString(1);
        // Reads the state column of sys.databases as a byte, which is the value the switch below
        // maps to a status.
        byte state = resultSet.getByte(2);
        CapitaBaseDatabaseModel.Builder builder = CapitaBaseDatabaseModel.builder()
                .id(databaseNameReferences.getOrDefault(databaseName, UUID.randomUUID()))
                .name(databaseName)
                .state(CapitaState.DISCOVERED);
        // Only state 0 maps to ONLINE; every other value, including any state code not otherwise
        // handled, maps to OFFLINE.
        switch (state) {
            case 0:
                builder.status(SqlDatabaseStatus.ONLINE);
                break;
            default:
                builder.status(SqlDatabaseStatus.OFFLINE);
        }
        return builder.build();
    }
}
