/*
 * Runs the pre- and post-backup scripts described by a ScriptsModel in a shell created for the
 * script's own folder, reporting problems to the issue handler. runPre can stop the backup: a
 * failed script throws when abort-on-error is set, and cancellation through the token kills the
 * process and throws. runPost is run with CancellationToken.DISABLED and only logs its outcome.
 * Both return quietly when the backup task or the script is absent or disabled.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcess;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.jalvelio.dto.scripts.PreScriptModel;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A logic-implemented model for executing the pre/post scripts
 */
class ScriptLogicModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptLogicModel.class);
    private final ScriptsModel scriptsModel;
    private final StringResource strRes;
    private final ShellFactory shellFactory;
    private final IssueHandler issueHandler;

    ScriptLogicModel(ScriptsModel scriptsModel, StringResource strRes, ShellFactory shellFactory,
                     IssueHandler issueHandler) {
        this.scriptsModel = scriptsModel;
        this.strRes = strRes;
        this.shellFactory = shellFactory;
        this.issueHandler = issueHandler;
    }

    /**
     * Runs the pre-backup script
     *
     * @param cancellationToken allows the execution to be cancelled
     */
    void runPre(CancellationToken cancellationToken) {
        Optional<ScriptTaskModel> scriptTask = scriptsModel.getBackup();
        if (!scriptTask.isPresent()) {
            return;
        }

        Optional<PreScriptModel> preTaskOptional = scriptTask.get().getPre();
        if (!preTaskOptional.isPresent()) {
            return;
        }

        PreScriptModel preScriptModel = preTaskOptional.get();

        if (!preScriptModel.isEnabled()) {
            return;
        }

        LOGGER.info(strRes.getString("script.pre.start"));
        String command = preScriptModel.getCommand();
        // A script that cannot start or exits with a nonzero code counts as failed.
        ExecResult result = runScript(command, cancellationToken);
        if (result.isSuccess()) {
            LOGGER.info(strRes.getString("script.pre.end"));
        } else {
            // Abort-on-error turns the failure into an exception for the caller; otherwise the
            // backup goes on.
            if (preScriptModel.isAbortOnError()) {
                LOGGER.error(strRes.getString("script.backup.aborting"));
                throw new BeforeScriptFailedException(strRes.getString("script.backup.aborted"));
            } else {
                LOGGER.info(strRes.getString("script.backup.continuing"));
            }
        }
    }


    /**
     * Runs the post-backup script
     */
    void runPost() {
        Optional<ScriptTaskModel> scriptTask = scriptsModel.getBackup();
        if (!scriptTask.isPresent()) {
            return;
        }

        Optional<SimpleScriptModel> postTaskOptional = scriptTask.get().getPost();
        if (!postTaskOptional.isPresent()) {
            return;
        }

        SimpleScriptModel postScriptModel = postTaskOptional.get();

        if (!postScriptModel.isEnabled()) {
            return;
        }

        LOGGER.info(strRes.getString("script.post.start"));
        String command = postScriptModel.getCommand();
        ExecResult result = runScript(command, CancellationToken.DISABLED);
        // Start failures were already reported in runScript; a nonzero exit code just skips the
        // end message.
        if (result.isSuccess()) {
            LOGGER.info(strRes.getString("script.post.end"));
        }
    }

    private ExecResult runScript(String command, CancellationToken cancellationToken) {
        // An empty command, or a bare name such as "run.sh" whose getParentFile is null, is
        // reported as invalid.script.path, because a folder is needed for the shell.
        if (Strings.isNullOrEmpty(command)) {
            return commandError(command);
        }
        File parentFile = new File(command).getParentFile();
        if (null == parentFile) {
            return commandError(command);
        }

        // parentFile, the script's folder, is passed to createShell, and try-with-resources closes
        // the shell whatever the outcome.
        try (Shell shell = shellFactory.createShell(strRes.getString("script.dump.log.prefix"),
                parentFile, issueHandler, Collections.emptySet())) {
            // Any exit value is wrapped as a success result; isSuccess then decides by whether it
            // is zero.
            return ExecResult.success(shellProcess(shell, command, cancellationToken));
        } catch (InterruptedException e) {
            Issue error = Issue.error("script.interrupted", command);
            issueHandler.handle(error);
            cancellationToken.cancel("system");
            // Rethrow as an unchecked exception.
            throw new CancelledException(error.format(strRes));
        } catch (ShellProcessInvocationException e) {
            Issue error = Issue.error("shell.failed", command);
            issueHandler.handle(error);
            return ExecResult.failed(error);
        }
    }

    private ExecResult commandError(String command) {
        Issue error = Issue.error("invalid.script.path", command);
        issueHandler.handle(error);
        return ExecResult.failed(error);
    }

    private Integer shellProcess(Shell shell, String cmdLine, CancellationToken cancellationToken)
            throws ShellProcessInvocationException, InterruptedException {
        ShellProcess process = shell.exec(cmdLine);
        // Polls until the process ends, calling shellFactory.waitProcess(100) between checks.
        while (process.isRunning()) {
            if (cancellationToken.isCancelled()) {
                // On cancellation the process is destroyed and awaited until it stops, and only
                // then is CancelledScriptException thrown, which passes through runScript
                // uncaught.
                process.destroy();
                while (process.isRunning()) {
                    shellFactory.waitProcess(100);
                }
                Issue error = Issue.error("script.cancelled", cmdLine);
                issueHandler.handle(error);
                LOGGER.error(error.format(strRes));
                throw new CancelledScriptException(error.format(strRes));
            }
            shellFactory.waitProcess(100);
        }
        return process.exitValue();
    }

    /**
     * A nested class that produces objects via its static functions {@link #success(int)}
     * and {@link #failed(Issue)}.
     */
    private static class ExecResult {

        /**
         * Zero means success; failed results use Integer.MIN_VALUE so they never equal zero, and
         * error is null for results made by success.
         */
        private final int exitCode;
        private final Issue error;

        private ExecResult(int exitCode, Issue error) {
            this.exitCode = exitCode;
            this.error = error;
        }

        public boolean isSuccess() {
            return exitCode == 0;
        }

        /**
         * Throws IllegalStateException after a zero exit code; for a nonzero exit made by success
         * it returns null.
         */
        public Issue getError() {
            Preconditions.checkState(exitCode != 0);
            return error;
        }

        static ExecResult success(int exitCode) {
            return new ExecResult(exitCode, null);
        }

        static ExecResult failed(Issue error) {
            return new ExecResult(Integer.MIN_VALUE, error);
        }

    }
}
