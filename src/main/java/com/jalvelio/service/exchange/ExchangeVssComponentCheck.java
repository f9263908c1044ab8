/*
 * Runs the native Exchange checker against one mailbox database and its transaction logs.
 * initialise maps both paths through mount-point redirection. If either path has no mount, it
 * reports an error and leaves the check uninitialised; otherwise it initialises the checker, reads
 * the database header and checks the logs, reporting any failing step as an issue while
 * continuing. getItemCheck then gives an ExchangeItemCheck only for the database file itself.
 * completeCheck terminates the checker and reports corruption, and release closes it.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathUtils;
import com.jalvelio.vss.scan.ItemCheck;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.talrotro.exchange.check.ExchangeDatabaseChecker;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerError;
import com.talrotro.exchange.check.ExchangeDatabaseHeaderInfo;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeVssComponentCheck implements VssComponentCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeVssComponentCheck.class);
    private final StringResource strRes;
    private final String mailboxDatabaseCaption;
    private final String mailboxDatabaseName;
    private final TreePath databasePath;
    private final ExchangeDatabaseChecker databaseChecker;
    private final IssueHandler issueHandler;
    /**
     * Paths handed to the native checker are joined with backslashes, while issue messages use
     * File.separatorChar.
     */
    private final Joiner joiner = Joiner.on('\\');
    private final TreePath logPath;
    private final String logBaseName;
    /**
     * This is a three-state flag: null means initialise has not run, false means a path was
     * offline, and true means both paths resolved.
     */
    private Boolean initialized;
    private ExchangeDatabaseHeaderInfo databaseInfo = null;

    public ExchangeVssComponentCheck(String mailboxDatabaseCaption, String mailboxDatabaseName, TreePath databasePath,
                                     ExchangeDatabaseChecker databaseChecker, TreePath logPath, String logBaseName,
                                     StringResource strRes, IssueHandler issueHandler) {
        Preconditions.checkNotNull(databasePath, "databasePath");
        Preconditions.checkNotNull(databaseChecker, "databaseChecker");
        this.mailboxDatabaseCaption = mailboxDatabaseCaption;
        this.mailboxDatabaseName = mailboxDatabaseName;
        this.databasePath = databasePath;
        this.databaseChecker = databaseChecker;
        this.logPath = logPath;
        this.logBaseName = logBaseName;
        this.strRes = strRes;
        this.issueHandler = issueHandler;
    }

    /**
     * Each issue is both logged and passed to the issue handler; the two methods differ only in
     * log level.
     */
    private void warn(Issue issue) {
        LOGGER.warn(issue.format(strRes));
        issueHandler.handle(issue);
    }

    private void error(Issue issue) {
        LOGGER.error(issue.format(strRes));
        issueHandler.handle(issue);
    }

    public void initialise(Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
        // log
        Optional<TreePath> redirectedLogPath = prependWithRedirect(mountPointRedirectionMap, logPath);
        // The log path is resolved first. If it is offline, the database path is never resolved
        // and only the log error is reported.
        if (!redirectedLogPath.isPresent()) {
            error(Issue.error("exchange.database.checker.0.log.path.offline.1",
                    mailboxDatabaseCaption, logPath.getFullPath(Joiner.on(File.separatorChar))));
            initialized = false;
            return;
        }

        // database
        Optional<TreePath> redirectedDatabasePath = prependWithRedirect(mountPointRedirectionMap, databasePath);
        if (!redirectedDatabasePath.isPresent()) {
            error(Issue.error("exchange.database.checker.0.database.path.offline.1",
                    mailboxDatabaseCaption, databasePath.getFullPath(Joiner.on(File.separatorChar))));
            initialized = false;
            return;
        }

        // ok, all paths ready
        initialized = true;

        LOGGER.info(Issue.warning("exchange.database.checker.checking.database.0", mailboxDatabaseCaption).format(strRes));
        // These locals hide the fields. They hold the redirected strings for the native checker,
        // while the databasePath field keeps the unredirected path that getItemCheck compares
        // against.
        String databasePath = redirectedDatabasePath.get().getFullPath(joiner);
        String logPath = redirectedLogPath.get().getFullPath(joiner);
        LOGGER.debug("Initialising Exchange database checker for database ({}), logs (path={},base={})", databasePath, logPath, logBaseName);

        ExchangeDatabaseCheckerError initialiseDatabaseCheckerError = databaseChecker.initialise(databasePath, logPath, logBaseName);
        // A failed initialisation is reported, but header and log checks still run afterwards.
        if (!initialiseDatabaseCheckerError.equals(ExchangeDatabaseCheckerError.Success)) {
            error(Issue.error("exchange.database.checker.encountered.an.issue.during.initialisation.0",
                    initialiseDatabaseCheckerError.getIssue().get().format(strRes)));
        }

        AtomicReference<ExchangeDatabaseHeaderInfo> exchangeDatabaseHeaderInfoReference = new AtomicReference<>();
        // The header info is returned through the AtomicReference as an out-parameter and stored
        // in databaseInfo at the end, whether or not this step succeeded.
        ExchangeDatabaseCheckerError exchangeDatabaseCheckerError = databaseChecker.checkDatabaseHeader(exchangeDatabaseHeaderInfoReference);
        if (!exchangeDatabaseCheckerError.equals(ExchangeDatabaseCheckerError.Success)) {
            error(Issue.error("exchange.database.checker.encountered.an.issue.during.header.checking.0",
                    exchangeDatabaseCheckerError.getIssue().get().format(strRes)));
        }

        AtomicBoolean onlyUnnecessaryLogsCorruptOut = new AtomicBoolean();
        ExchangeDatabaseCheckerError logCheckerError = databaseChecker.checkLogs(onlyUnnecessaryLogsCorruptOut);
        if (!logCheckerError.equals(ExchangeDatabaseCheckerError.Success)) {
            error(Issue.error("exchange.database.checker.encountered.an.issue.during.log.checking.0",
                    logCheckerError.getIssue().get().format(strRes)));
        } else if (onlyUnnecessaryLogsCorruptOut.get()) {
            warn(Issue.warning("exchange.unneeded.transaction.log.is.corrupt"));
        }

        databaseInfo = exchangeDatabaseHeaderInfoReference.get();
    }

    private Optional<TreePath> prependWithRedirect(Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap, TreePath path) {
        // No matching mount yields empty, which initialise reports as an offline path. Otherwise
        // the redirect function registered for the mount returned by getLongestMatchingMount is
        // applied to the whole path.
        Optional<TreePath> longestMatchingMount = TreePathUtils.getLongestMatchingMount(path, Optional.empty(), mountPointRedirectionMap.keySet());
        if (!longestMatchingMount.isPresent()) {
            return Optional.empty();
        }
        Function<TreePath, TreePath> redirectFunction = mountPointRedirectionMap.get(longestMatchingMount.get());
        TreePath redirectedTreePath = redirectFunction.apply(path);
        // A redirect function that returns null makes this throw NullPointerException instead of
        // passing null on.
        Preconditions.checkNotNull(redirectedTreePath, "redirectedTreePath");
        return Optional.of(redirectedTreePath);
    }

    public ItemCheck getItemCheck(TreePath itemPath) {
        // This throws IllegalStateException until initialise has run, whether or not the paths
        // resolved.
        Preconditions.checkState(initialized != null, "initialise needs to be called, before getting item checks");
        if (!initialized) {
            return ItemCheck.EMPTY;
        }
        // A check is created only when the header was read without error and the item is the
        // unredirected database path. Every other item, including the log files, gets
        // ItemCheck.EMPTY.
        if (!databaseInfo.isErrorEncountered() && databasePath.equals(itemPath)) {
            return new ExchangeItemCheck(strRes, mailboxDatabaseName, databaseChecker, databaseInfo, issueHandler);
        }
        return ItemCheck.EMPTY;
    }

    public boolean completeCheck() {
        // When initialise was never called or a path was offline, terminate is not called and
        // false is returned.
        if (initialized == null || !initialized) {
            return false;
        }
        ExchangeDatabaseCheckerError terminationResult = databaseChecker.terminate();
        boolean result = terminationResult.equals(ExchangeDatabaseCheckerError.Success);
        if (result) {
            LOGGER.debug("Exchange database checker completed successfully for {}", mailboxDatabaseCaption);
        } else {
            // A termination result other than Success is reported as detected corruption, and
            // false is returned.
            warn(Issue.warning("exchange.database.checking.service.detected.corruption.for.0", mailboxDatabaseCaption));
        }
        return result;
    }

    /**
     * The checker is closed whether or not initialise ran. Any Throwable is logged and swallowed,
     * so release never throws.
     */
    public void release() {
        try {
            databaseChecker.close();
            LOGGER.debug("Exchange database checker closed for {}", mailboxDatabaseCaption);
        } catch (Throwable e) {
            LOGGER.error("Could not close native database checker resource for {}", mailboxDatabaseCaption, e);
        }
    }
}
