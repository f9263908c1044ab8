/*
 * Judges a SQL Server database as checked only if running DBCC CHECKDB moves its recorded
 * last-known-good check time forward. checkDatabase reads that time through a Worker, runs the
 * check, and reads the time again on the same connection. It returns an Error when the two times
 * are equal. Worker failures are wrapped in WorkerException, which carries a message key and its
 * arguments, and toError turns that into an Error that is translated later through a
 * StringResource.
 */
package com.jalvelio.capita.services;

import com.jalvelio.common.StringResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDatabaseCheckerImpl implements CapitaDatabaseChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDatabaseChecker.class);

    /**
     * Holds a message key plus format arguments instead of a finished message, so the text is
     * produced only when the Error is translated.
     */
    static class WorkerException extends Exception {
        private final String errorKey;
        private final Object[] args;

        WorkerException(String key, Object...args) {
            // The cause is taken only when the first argument is a Throwable; otherwise the
            // exception has no cause.
            super(causeFrom(args));

            errorKey = key;

            // Throwables among the arguments are replaced by their message text so the formatter
            // receives strings. For example, ("SIMS", anSQLException) becomes ("SIMS", that
            // exception's message).
            this.args = Arrays.stream(args)
                    .map(WorkerException::decorateIfException)
                    .toArray();
        }

        private static Throwable causeFrom(Object[] args) {
            if (args.length > 0 && (args[0] instanceof Throwable)) {
                return (Throwable) args[0];
            }
            return null;
        }

        private static Object decorateIfException(Object o) {
            if (o instanceof Throwable) {
                return ((Throwable) o).getMessage();
            }
            return o;
        }

        /**
         * The anonymous Error reads this exception's key, arguments and cause, so it stays valid
         * after the exception is caught.
         */
        Error toError() {
            return new Error() {
                @Override
                public String translate(StringResource resource) {
                    if (args != null) {
                        return resource.format(errorKey, args);
                    }
                    else {
                        return resource.getString(errorKey);
                    }
                }

                @Override
                public Optional<Throwable> getCause() {
                    return Optional.ofNullable(WorkerException.this.getCause());
                }
            };
        }
    }

    /**
     * Runs the DBCC statements for one database name over a connection that it neither opens nor
     * closes.
     */
    private static class Worker {
        private final Connection connection;
        private final String databaseName;

        Worker(Connection connection, String databaseName) {
            this.connection = connection;
            this.databaseName = databaseName;
        }

        /**
         * The reads run in a manual transaction that the finally block always rolls back,
         * discarding the temporary table and its rows. SQL Server also rolls back CREATE TABLE, so
         * checkDatabase's second call can create #DBInfoT again. SQLExceptions from the reads or
         * the transaction calls become a WorkerException, while one thrown by
         * gatherDbccInfoInTempTable passes through as it is.
         */
        Instant getLastKnownGoodCheckTime() throws WorkerException {
            try {
                try {
                    connection.setAutoCommit(false);
                    gatherDbccInfoInTempTable();
                    return getDbccLastKnownGoodFromTemp();

                } finally {
                    connection.rollback();
                    connection.setAutoCommit(true);
                }
            } catch (SQLException ex) {
                throw new WorkerException("capita.check.db.error.dbname.0.could.not.get.last.know.good.time.reason.1", databaseName, ex);
            }
        }

        /**
         * The table has to exist before results are inserted into it, hence this order.
         */
        void gatherDbccInfoInTempTable() throws WorkerException {

            try {
                createTempTable();
                getDbInfoTableResults();
            } catch (SQLException ex) {
                throw new WorkerException("capita.check.db.error.dbname.0.could.not.get.dbcc.info.reason.1", databaseName, ex);
            }
        }

        private void getDbInfoTableResults() throws SQLException {
            // DBINFO output is not queried directly. Its rows are copied into #DBInfoT so that the
            // needed field can be selected with an ordinary WHERE.
            final String queryString = "DBCC DBINFO (?) WITH TABLERESULTS";

            try (PreparedStatement statement = connection.prepareStatement(queryString)) {

                statement.setString(1, databaseName);

                try (ResultSet resultSet = statement.executeQuery()) {
                    loadDbInfoTableResultsIntoTempTable(resultSet);
                }

            }
        }

        private void loadDbInfoTableResultsIntoTempTable(ResultSet dbInfoResults) throws SQLException {

            final ResultSetMetaData meta = dbInfoResults.getMetaData();

            try (PreparedStatement insertStatement
                         = connection.prepareStatement(
                    "INSERT INTO #DBInfoT (ParentObject, [Object], Field, [Value]) VALUES (?,?,?,?)" )) {

                while (dbInfoResults.next()) {
                    // Columns are copied by position into the four placeholders, so the result
                    // must have at most four columns, in ParentObject, Object, Field, Value order.
                    for (int i=1; i<=meta.getColumnCount(); i++) {
                        insertStatement.setObject(i, dbInfoResults.getObject(i));
                    }
                    insertStatement.addBatch();
                }

                // All rows are sent together once the result set has been read.
                insertStatement.executeBatch();
            }
        }

        private void createTempTable() throws SQLException {

            LOGGER.debug("Creating temporary table to hold DBCC information");

            // The # prefix makes this a temporary table tied to the connection's session.
            final String queryString
                    = "CREATE TABLE #DBInfoT("
                    + "ParentObject VARCHAR(255), "
                    + "[Object]VARCHAR(255), "
                    + "Field VARCHAR(255), "
                    + "[Value]VARCHAR(255)"
                    + ")";

            try (Statement statement = connection.createStatement()) {
                statement.execute(queryString);
            }
        }

        Instant getDbccLastKnownGoodFromTemp() throws SQLException {

            LOGGER.debug("Getting DBCC last known good time from temporary table");

            // Selects the row whose Field is dbi_dbccLastKnownGood, and its Value text is read
            // back as a timestamp.
            final String queryString  = "SELECT #DBInfoT.Value FROM #DBInfoT WHERE #DBInfoT.Field = 'dbi_dbccLastKnownGood'";

            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(queryString);) {
                resultSet.next();
                // Only the first matching row is used, converted to an Instant so the before and
                // after readings can be compared.
                return resultSet.getTimestamp(1).toInstant();
            }
        }

        /**
         * Any results or messages CHECKDB produces are not read; only an SQLException marks a
         * failure.
         */
        void doDbCheck() throws WorkerException {
            final String query = "DBCC CHECKDB (?)";

            LOGGER.debug("Performing database check for {}", databaseName);
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, databaseName);
                statement.execute();
            } catch (SQLException ex) {
                throw new WorkerException("capita.check.db.error.dbname.0.could.not.check.db.reason.1", databaseName, ex);
            }
        }
    }

    @Override
    public Optional<Error> checkDatabase(Connection connection, String databaseName) {
        try {
            Worker worker = new Worker(connection, databaseName);

            // Read before the check so that there is a baseline to compare against.
            Instant lastKnownGoodTimeBeforeCheck = worker.getLastKnownGoodCheckTime();
            LOGGER.debug("Last known good time before database check: {}", lastKnownGoodTimeBeforeCheck);

            worker.doDbCheck();

            Instant lastKnownGoodTimeAfterCheck = worker.getLastKnownGoodCheckTime();
            LOGGER.debug("Last known good time after database check: {}", lastKnownGoodTimeAfterCheck);

            // Equal times mean CHECKDB recorded no newer good check. For example, 10:00 before and
            // 10:00 after returns an Error, while 10:00 then 10:05 falls through to empty.
            if (lastKnownGoodTimeBeforeCheck.equals(lastKnownGoodTimeAfterCheck)) {
                return Optional.of(resource -> resource.format("capita.check.db.error.dbname.0.last.known.good.time.old"
                                                                    , databaseName));
            }
        }
        catch (WorkerException e) {
            // A failure in any step ends the check at once, so later steps, including the second
            // time read, are skipped.
            return Optional.of(e.toError());
        }
        return Optional.empty();
    }

}
