package com.jalvelio.backup5.updater.aix;

import com.jalvelio.backup5.updater.services.InitialisationService;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Initialisation service for AIX systems.
 */
public class AixInitialisationService implements InitialisationService {

    @Override
    public void initialise() {
        ignoreSignals();
    }

    /**
     * Ignore SIGHUP raised when the terminal is closed and SIGINT raised when CTRL-C is pressed on a keyboard. Prevents accidental closing
     * of updater if the terminal is closed or interrupted but does not prevent killing via SIGKILL or SIGTERM signals.
     */
    private static void ignoreSignals()
    {
        // Each signal gets its own try, so a name the JVM rejects with IllegalArgumentException
        // leaves the other signal still ignored.
        try {
            Signal.handle(new Signal("HUP"), SignalHandler.SIG_IGN);
        } catch (IllegalArgumentException ignored) { }

        try {
            Signal.handle(new Signal("INT"), SignalHandler.SIG_IGN);
        } catch (IllegalArgumentException ignored) { }
    }
}
