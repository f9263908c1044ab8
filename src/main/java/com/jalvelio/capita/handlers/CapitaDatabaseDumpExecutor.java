/*
 * Runs an external tool to back up one database for a Capita module, using a logging Shell that is
 * closed on every exit path. Arguments are built in one of two command-line styles depending on
 * the module. The started process is polled every 100 ms until it ends, it is cancelled through
 * the token, or the waiting thread is interrupted. The result is true only when the tool exits
 * with 0 and the target file exists afterwards.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcess;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.dto.capita.CapitaModule;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDatabaseDumpExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDatabaseDumpExecutor.class);

    private final ShellFactory shellFactory;
    private final FileService fileService;
    private final ThreadControl threadControl;
    private final StringResource strRes;
    /**
     * These prefixes are handed to createShell and match the password arguments built in exec for
     * both command-line styles.
     */
    private final Set<String> maskProperties = ImmutableSet.of("/PASSWORD=", "/Password=");

    public CapitaDatabaseDumpExecutor(ShellFactory shellFactory, FileService fileService, ThreadControl threadControl, StringResource strRes) {
        this.shellFactory = shellFactory;
        this.fileService = fileService;
        this.threadControl = threadControl;
        this.strRes = strRes;
    }

    public boolean dump(CapitaModule capitaModule, CancellationToken cancellationToken,
                        Path tool, String username, String password, String server, String database, String file) {
        try (Shell shell = shellFactory.createShell(MessageFormat.format(strRes.getString("capita.0.dump.log.prefix"), capitaModule.getLogMsg()), maskProperties)) {
            int errorCode = exec(capitaModule, shell, tool.toString(), username, password, server, database, file, cancellationToken);
            // A nonzero exit returns false without checking the file, and an exit code of 0 still
            // gives false when the file is missing.
            return errorCode == 0 ? fileService.exists(Paths.get(file)) : false;
        } catch (ShellProcessInvocationException e) {
            LOGGER.error(e.getMessage());
        } catch (InterruptedException e) {
            // Re-setting the interrupt flag lets code further up still see the interruption after
            // it is reduced to a false result here.
            Thread.currentThread().interrupt();
            LOGGER.error(e.getMessage());
        }
        return false;
    }

    private int exec(CapitaModule capitaModule, Shell shell, String tool, String username, String password, String server, String database, String file, CancellationToken cancellationToken) throws ShellProcessInvocationException, InterruptedException {
        // SIMS and FMS share unquoted upper-case switches, while DISCOVER uses mixed-case names
        // with quoted values; for example, database Main becomes /DATABASE=Main or
        // /Database="Main".
        switch (capitaModule) {
            case SIMS:
            case FMS:
                return shellProcess(shell, capitaModule, cancellationToken, server, database,
                        tool,
                        "/USER=" + username,
                        "/PASSWORD=" + password,
                        "/SERVER=" + server,
                        "/DATABASE=" + database + "",
                        "/BACKUP",
                        "/AUTO",
                        "/PATH=" + file + "");
            case DISCOVER:
                return shellProcess(shell, capitaModule, cancellationToken, server, database,
                        tool,
                        "/Operation=Backup",
                        "/Username=\"" + username + "\"",
                        "/Password=\"" + password + "\"",
                        "/Server=\"" + server + "\"",
                        "/Database=\"" + database + "\"",
                        "/BackupFilename=\"" + file + "\"");
            // Any other module fails at once with a RuntimeException naming the module.
            default:
                throw new RuntimeException(MessageFormat.format(strRes.getString("capita.invalid.module.0"), capitaModule));
        }
    }

    /**
     * The server and database are used only to build the cancellation message.
     */
    private int shellProcess(Shell shell, CapitaModule capitaModule, CancellationToken cancellationToken, String server, String database, String... cmdLine) throws ShellProcessInvocationException, InterruptedException {
        ShellProcess process = shell.exec(cmdLine);
        // Polling every 100 ms means a cancellation is noticed up to about one interval after it
        // is requested.
        while (process.isRunning()) {
            if (cancellationToken.isCancelled()) {
                // The process is destroyed and then waited for, so the cancel exception is thrown
                // only after the process is no longer running; a message argument reads like
                // "srv1,Main".
                process.destroy();
                while (process.isRunning()) {
                    threadControl.sleep(100L);
                }
                throw new CapitaCancelException(MessageFormat.format(strRes.getString("capita.0.database.1.cancel"), capitaModule, server + "," + database));
            }
            try {
                threadControl.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt during the wait kills the tool before rethrowing, so the process
                // does not outlive the abandoned dump.
                process.destroy();
                throw e;
            }
        }
        return process.exitValue();
    }
}
