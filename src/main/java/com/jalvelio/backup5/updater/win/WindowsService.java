/*
 * Queries, starts and stops Windows services by running the sc command and matching text in its
 * output. Waiting for a stop has two phases: first sc is polled until the service reaches the
 * stopped state, then the update toolkit is polled until the service's process id no longer
 * reports a process. In startService and stopService, an sc I/O failure is returned as false
 * rather than thrown.
 */
package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.IOException;
import java.text.MessageFormat;

public class WindowsService
{
    private final Logger logger;
    private final WindowsUpdateToolkit windowsUpdateToolkit;

    public WindowsService(final Logger logger, final WindowsUpdateToolkit windowsUpdateToolkit)
    {
        this.logger = logger;
        this.windowsUpdateToolkit = windowsUpdateToolkit;
    }

    /**
     * Returns the first status, in enum declaration order, whose key appears in the output, so
     * enum order decides between overlapping keys; if nothing matches, the result is UNKNOWN.
     */
    private WindowsServiceStatus getServiceStatus(final String serviceName) throws IOException, InterruptedException
    {
        this.logger.info("running: sc query " + serviceName);

        final String output = Util.exec(this.logger, "sc", "query", serviceName).getOutput();

        this.logger.info("sc command response:");
        this.logger.info(output);

        for (final WindowsServiceStatus status : WindowsServiceStatus.values()) {
            if (output.contains(status.getKey()))
                return status;
        }
        return WindowsServiceStatus.UNKNOWN;
    }

    /**
     * Wait for a service to transition to the done state for the transition.
     *
     * @param serviceName the name on the service to monitor
     * @param transition  the service transition to wait for
     * @return true if the service entered the done transition state, false otherwise
     * @throws IOException
     * @throws InterruptedException
     */
    private boolean waitForServiceStateTransition(final String serviceName, final WindowsServiceStateTransition transition) throws IOException, InterruptedException
    {
        // Polls once per second. Before the pending state is seen, up to 61 non-pending polls are
        // allowed, because the counter runs down to 0 inclusive; the pending state allows up to
        // 601 polls. Once pending has been seen, any status that is neither done nor pending fails
        // at once.
        int triesInUnknownState = 60;
        int triesInPendingState = 600;
        boolean pendingEntered = false;

        while (triesInUnknownState >= 0 && triesInPendingState >= 0) {
            final WindowsServiceStatus status = getServiceStatus(serviceName);

            if (transition.isDone(status)) {
                this.logger.info("Service " + serviceName + " entered done state for transition " + transition);
                return true;
            }
            else if (transition.isPending(status)) {
                if (!pendingEntered) {
                    this.logger.info("Service " + serviceName + " entered pending state for transition " + transition);
                    pendingEntered = true;
                }
                triesInPendingState--;

            }
            else {
                if (pendingEntered) {
                    this.logger.error("Service " + serviceName + " entered failure state " + status + " for transition " + transition);
                    return false;
                }
                triesInUnknownState--;
            }

            // An interrupted sleep is only logged, and polling goes on with the next try.
            try {
                Thread.sleep(1_000);
            }
            catch (final InterruptedException ex) {
                this.logger.info("sleep interrupt suppressed", ex);
            }
        }
        this.logger.error("Service " + serviceName + " retries exceeded waiting for transition " + transition + " to complete");
        return false;
    }

    /**
     * Wait for the process with specified processId to exit within the timeout period of 60 seconds.
     *
     * @param pid The process ID to wait for.
     * @return true if the process exited within the timeout period wait, false otherwise.
     * @throws IOException          If any I/O problem occurs.
     * @throws InterruptedException If sleep gets interrupted.
     */
    boolean waitForProcessStopped(final String pid) throws IOException, InterruptedException
    {
        // Polls once per second for up to 60 seconds from the start of the call.
        final long timeout = 60_000;
        final int sleep = 1_000;
        final long now = System.currentTimeMillis();

        while (now + timeout > System.currentTimeMillis()) {
            final ExecResult result = this.windowsUpdateToolkit.getProcessInfo(pid);
            final String[] parts = result.getOutput().split(",");

            // String.split drops trailing empty fields, so output "1234," gives one part and
            // counts as stopped, while "1234,app.exe" has a non-empty second part and keeps the
            // wait going.
            if (parts.length < 2 || parts[1].equals(""))
                return true;

            Thread.sleep(sleep);
        }
        this.logger.error(MessageFormat.format("Waiting for process {0} to stop, timed out", pid));
        return false;
    }

    public boolean waitForServiceToStart(final String serviceName) throws IOException, InterruptedException
    {
        return waitForServiceStateTransition(serviceName, WindowsServiceStateTransition.START);
    }

    /**
     * The process check runs only after sc reports the stop, and a false from either phase ends
     * the wait.
     */
    public boolean waitForServiceToStop(final WindowsServiceInfo service) throws IOException, InterruptedException
    {
        if (!waitForServiceStateTransition(service.getServiceName(), WindowsServiceStateTransition.STOP))
            return false;

        return waitForProcessStopped(service.getPid());
    }

    public boolean serviceExists(final String serviceName) throws IOException, InterruptedException
    {
        this.logger.info("check if " + serviceName + " service exists");
        final ExecResult result = Util.exec(this.logger, "sc", "query", serviceName);
        this.logger.info("check service exist result: " + result.getOutput());
        // Only output containing 1060 counts as a missing service; any other output, including
        // other errors, counts as existing.
        return !(result.getOutput().contains("1060"));
    }

    /**
     * Success means sc exited with 0. An IOException is logged and returned as false, while
     * interruption propagates.
     */
    public boolean stopService(final String serviceName) throws InterruptedException
    {
        try {
            final ExecResult result = Util.exec(this.logger, "sc", "stop", serviceName);
            this.logger.info("Stop service response = " + result.getOutput());
            if (result.getReturnCode() == 0)
                return true;
            else {
                this.logger.error("Could not stop service " + serviceName);
                return false;
            }
        }
        catch (final IOException e) {
            this.logger.error("Could not stop service " + serviceName, e);
            return false;
        }
    }

    /**
     * Same contract as stopService, but running sc start.
     */
    public boolean startService(final String serviceName) throws InterruptedException
    {
        try {
            final ExecResult result = Util.exec(this.logger, "sc", "start", serviceName);
            this.logger.info("Start service response = " + result.getOutput());
            if (result.getReturnCode() == 0)
                return true;
            else {
                this.logger.error("Could not start service " + serviceName);
                return false;
            }
        }
        catch (final IOException e) {
            this.logger.error("Could not start service " + serviceName, e);
            return false;
        }
    }
}
