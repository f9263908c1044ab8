package com.talrotro.restart;

/**
 * Restarts the host system.
 */
public interface RestartService {

    boolean isSupported();

    /**
     * Restarts the system after the grace period, showing the message to logged-on users.
     */
    void restart(String message, int gracePeriodInSeconds);

    boolean isRestartPending();
}
