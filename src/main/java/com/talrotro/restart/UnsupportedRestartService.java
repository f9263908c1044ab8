package com.talrotro.restart;

/**
 * The restart service of systems the agent cannot restart. It is registered everywhere; where a
 * system has its own (the primary Win32RestartService), that one is used.
 */
public class UnsupportedRestartService implements RestartService {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void restart(String message, int gracePeriodInSeconds) {
        throw new UnsupportedOperationException("Restarting the system is not supported on " + System.getProperty("os.name"));
    }

    @Override
    public boolean isRestartPending() {
        return false;
    }
}
