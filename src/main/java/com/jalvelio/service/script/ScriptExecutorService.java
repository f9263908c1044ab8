/*
 * Creates ScriptExecutor instances that run a script file through a shell and report each failure
 * to the IssueHandler given at creation. runScript checks the path, starts a shell whose working
 * directory is the script's parent folder, picks the command line for the platform, and maps the
 * exit code to a success or failed result. An interrupt is the one case that cancels the token and
 * throws instead of returning a result.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.google.common.base.Strings;
import com.sun.jna.Platform;

import java.io.File;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ScriptExecutorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptExecutorService.class);

    private final StringResource strRes;
    private final ShellFactory shellFactory;
    private final Powershell powershell;

    @Autowired
    public ScriptExecutorService(StringResource strRes, ShellFactory shellFactory, Powershell powershell) {
        this.strRes = strRes;
        this.shellFactory = shellFactory;
        this.powershell = powershell;
    }

    /**
     * Each executor keeps its own handler, while the string resource, shell factory and PowerShell
     * helper are shared through the enclosing service.
     */
    public ScriptExecutor createExecutor(final IssueHandler issueHandler) {
        return new Executor(issueHandler);
    }

    private class Executor implements ScriptExecutor {
        private final IssueHandler issueHandler;

        private Executor(IssueHandler issueHandler) {
            this.issueHandler = issueHandler;
        }

        @Override
        public ExecResult runScript(final String path, final CancellationToken cancellationToken) {
            if (Strings.isNullOrEmpty(path)) {
                final Issue ie = Issue.error("invalid.script.path", path);
                issueHandler.handle(ie);
                return ExecResult.failed(ie);
            }

            final File file = new File(path);
            final File parentDir = file.getParentFile();
            // A bare file name such as "backup.sh" has no parent folder and is rejected, because
            // the parent folder becomes the shell's working directory.
            if (parentDir == null) {
                final Issue ie = Issue.error("invalid.script.path", path);
                issueHandler.handle(ie);
                return ExecResult.failed(ie);
            }

            // try-with-resources closes the shell on every exit path, including the thrown
            // CancelledException.
            try(Shell shell = shellFactory.createShell(strRes.getString("script.dump.log.prefix"), parentDir, issueHandler, Collections.emptySet())) {
                final String[] commands = getCommands(path);
                Integer exitCode =
                        shell.shellProcess(commands,
                                cancellationToken,
                                () -> Issue.error("script.cancelled", commands[commands.length - 1]));
                // Only exit code 0 counts as success. Any other value is reported to the handler,
                // logged and returned as failed.
                if (exitCode == 0) {
                    return ExecResult.success(exitCode);
                } else {
                    final Issue ie =
                            Issue.error("shell.command.0.exited.with.exit.code.1", path, Integer.toString(exitCode));
                    issueHandler.handle(ie);
                    LOGGER.error(ie.format(strRes));
                    return ExecResult.failed(ie);
                }
            } catch (InterruptedException ex) {
                final Issue ie = Issue.error("script.interrupted", path);
                issueHandler.handle(ie);
                // The token is marked cancelled with a system source before the throw, so other
                // steps holding the same token see the cancellation.
                cancellationToken.cancel(CancellationSource.SYSTEM);
                LOGGER.error(ie.format(strRes));
                throw new CancelledException();
            } catch (ShellProcessInvocationException ex) {
                final Issue ie = Issue.error("shell.failed", path);
                issueHandler.handle(ie);
                LOGGER.error(ie.format(strRes), ex);
                return ExecResult.failed(ie);
            }
        }

        private String[] getCommands(String path) {
            // On Windows, a path ending in "ps1" in any letter case runs through powershell.exe.
            // Every other path, and any path on other platforms, is executed directly as the only
            // argument.
            return Platform.isWindows() && (path.toLowerCase().endsWith("ps1"))
                    ? powershell.getPowershellScriptCommand(path)
                    : new String[]{path};
        }
    }
}
