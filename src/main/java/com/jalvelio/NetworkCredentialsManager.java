/*
 * Extends the network package's interface of the same simple name with connect and disconnect
 * calls. EMPTY is a no-op implementation that returns -1 from both connect overloads.
 */
package com.jalvelio;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.io.IOException;
import java.util.Optional;

/**
 * The parent is named in full because this interface shadows its simple name.
 */
public interface NetworkCredentialsManager extends com.jalvelio.network.NetworkCredentialsManager
{
    int connectNetwork(String networkPath, boolean login) throws IOException;

    int connectNetwork(String networkPath, Optional<CredentialsModel> credentialsModel, boolean login) throws IOException;

    void disConnectNetwork(String networkPath, boolean revert);

    /**
     * EMPTY never throws, despite the throws clause on one overload, and its disconnect does
     * nothing.
     */
    NetworkCredentialsManager EMPTY = new NetworkCredentialsManager()
    {
        @Override
        public int connectNetwork(String networkPath, boolean login)
        {
            return -1;
        }
        
        @Override
        public int connectNetwork(String networkPath, Optional<CredentialsModel> credentialsModel, boolean login) throws IOException 
        {
            return -1;
        }

        @Override
        public void disConnectNetwork(String networkPath, boolean revert) {}
    };
}
