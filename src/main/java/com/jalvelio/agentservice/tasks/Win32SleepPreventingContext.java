package com.jalvelio.agentservice.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;
import com.talrotro.shared.util.NoThrowCloseable;
import com.sun.jna.platform.win32.Kernel32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link NoThrowCloseable} that prevents the operating system from sleeping while it exists.
 *
 * Only Windows is supported.
 */
class Win32SleepPreventingContext implements NoThrowCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32SleepPreventingContext.class);

    private final String contextName;
    /**
     * Zero means the context is inactive; close() only restores the execution state when this is
     * nonzero.
     */
    private int previousExecutionState;

    /**
     * Starts a sleep preventing context with the given {@code contextName}.
     * @param contextName Name of the context, which will be visible when stuff goes wrong.
     */
    Win32SleepPreventingContext(String contextName, StringResource resource) {
        this.contextName = contextName;
        LOGGER.debug("Entering sleep preventing context {}.", contextName);
        // ES_CONTINUOUS | ES_SYSTEM_REQUIRED
        previousExecutionState = Kernel32.INSTANCE.SetThreadExecutionState(0x80000001);
        // SetThreadExecutionState returns 0 on failure. The context then stays inactive, so
        // close() makes no call.
        if (previousExecutionState == 0) {
            String systemErrorMessage = Win32Errors.interpretIoError(resource, Kernel32.INSTANCE.GetLastError());
            LOGGER.warn(resource.format("could.not.force.os.into.working.state.during.0.reason.1",
                    contextName, systemErrorMessage));
        }
    }

    /**
     * Ends this sleep preventing context.
     */
    @Override
    public void close() {
        if (previousExecutionState != 0) {
            LOGGER.debug("Exiting sleep preventing context {}.", contextName);
            // ES_CONTINUOUS
            Kernel32.INSTANCE.SetThreadExecutionState(0x80000000);
            // Makes any later close() call a no-op.
            previousExecutionState = 0; // Disable initial context.
        }
    }
}
