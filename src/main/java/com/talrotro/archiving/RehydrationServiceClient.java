package com.talrotro.archiving;

import java.io.IOException;

/**
 * A connection to the local rehydration service.
 */
public interface RehydrationServiceClient extends AutoCloseable {

    /**
     * What the service reports about its installation for an account.
     */
    interface InstallationStatus {
        String getVersion();

        String getDriverVersion();
    }

    /** Whether the service's address is known, i.e. it has been installed. */
    boolean isEndPointKnown();

    boolean isRunning();

    InstallationStatus getInstallationStatus(RehydrationServiceAccount account) throws IOException;

    @Override
    void close();
}
