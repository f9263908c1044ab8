package com.jalvelio.wib;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellProcess;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.collect.ObjectArrays;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A shell to execute wbadmin commands in.
 */
class WbadminShell implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WbadminShell.class);

    private final StringResource strRes;
    private final Shell shell;
    private final ThreadControl threadControl;

    /**
     * Constructor
     *
     * @param strRes language aware string resources
     */
    WbadminShell(final StringResource strRes) {
        // Uses the wib.dump.log.prefix resource as the shell's log prefix and the shared
        // ThreadControl.
        this(strRes, new Shell(strRes, strRes.getString("wib.dump.log.prefix"), Collections.<String>emptySet()),
                ThreadControl.INSTANCE);
    }

    /**
     * Takes the shell and thread control to use instead of the defaults; the shell is closed by
     * close().
     */
    WbadminShell(final StringResource strRes, final Shell shell, final ThreadControl threadControl) {
        this.strRes = strRes;
        this.shell = shell;
        this.threadControl = threadControl;
    }

    /**
     * Start a back up using wbadmin.
     *
     * @param option wbadmin option to start
     * @param target backup target to use, for example {@code e:}
     * @param cancellationToken indicator that cancelling is requested
     * @return {@code true} when backup has been finished, {@code false} if something went wrong
     */
    public boolean backup(
            final WbadminParams option,
            final String target,
            final CancellationToken cancellationToken) {

        ShellProcess shellProcess;
        try {
            shellProcess = startBackup(option, target);
        }
        catch(ShellProcessInvocationException ex) {
            LOGGER.info(strRes.getString("wib.failed.to.start.backup"), ex);
            return false;
        }

        // Once a stop command has succeeded, the token is no longer checked, so the stop job is
        // not sent twice. A failed stop is retried on the next poll.
        boolean cancelling = false;
        boolean processRunning;
        do {
            if(!cancelling) {
                // TODO: replace polling hack with observer
                if(cancellationToken.isCancelled()) {
                    cancelling = cancelBackup();
                    if(cancelling) {
                        LOGGER.info(strRes.getString("wib.cancelling.backup"));
                    }
                }
            }

            // The loop ends only when the backup process itself has stopped, even after a cancel,
            // so the exit value is read only after it ends.
            processRunning = shellProcess.isRunning();
            if(processRunning) {
                try {
                    threadControl.sleep(200);
                }
                catch(InterruptedException ex) {
                    // TODO: do something with the exception, as it is something unexpected when it occurs
                    threadControl.interrupt();
                    // The interrupt is passed on through threadControl and the backup is reported
                    // as not finished. The wbadmin process is not waited for.
                    return false;
                }
            }
        }
        while(processRunning);

        // Only exit code 0 counts as finished, so a backup that was stopped or failed gives false.
        return shellProcess.exitValue() == 0;
    }

    private ShellProcess startBackup(
            final WbadminParams option, final String target) throws ShellProcessInvocationException {

        LOGGER.info(strRes.getString("wib.starting.backup"));

        // For ALL_CRITICAL and target "e:", this builds: wbadmin start backup -allCritical -quiet
        // -backupTarget:e: (the target follows the colon with no space).
        final String[] command1 = ObjectArrays.concat(
                new String[]{"wbadmin", "start"},
                option.getParams(),
                String.class);
        final String[] command = ObjectArrays.concat(
                command1,
                new String[]{"-quiet", "-backupTarget:" + target},
                String.class);

        return shell.exec(command);
    }

    /**
     * Blocks until the stop command exits, polling every 200 ms. Returns true only for exit code
     * 0.
     */
    private boolean cancelBackup() {
        ShellProcess shellProcess;
        try {
            shellProcess = shell.exec(new String[]{"wbadmin", "stop", "job", "-quiet"});
        }
        catch(ShellProcessInvocationException ex) {
            LOGGER.info(strRes.getString("wib.failed.to.cancel.backup"), ex);
            return false;
        }

        while(shellProcess.isRunning()) {
            try {
                threadControl.sleep(200);
            }
            catch(InterruptedException ex) {
                // TODO: do something with the exception, as it is something unexpected when it occurs
                threadControl.interrupt();
                return false;
            }
        }

        return shellProcess.exitValue() == 0;
    }

    @Override
    public void close() {
        shell.close();
    }
}
