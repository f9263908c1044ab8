/*
 * Turns the persisted agent address into an HTTP client for the data store agent, or returns empty
 * when no address is stored or it can't be read. The connection service behind every client is
 * built once and shared.
 */
package com.jalvelio.agent.datastore;

import com.jalvelio.agentservice.cloud.ConnectionServiceProvider;
import com.jalvelio.agentservice.cloud.Proxy;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentEndPoint;
import com.jalvelio.service.insight.index.DataStoreAgentEndPointImpl;
import com.jalvelio.service.insight.index.DataStoreAgentManager;
import com.jalvelio.service.insight.index.DataStoreIndexServerAddressPersistence;
import com.jalvelio.shared.web.WebServerAddress;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataStoreAgentManagerImpl implements DataStoreAgentManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreAgentManagerImpl.class);

    private final ConnectionServiceProvider connectionServiceProvider;
    private final ObjectMapper objectMapper;
    private final DataStoreIndexServerAddressPersistence dataStoreIndexServerAddressPersistence;
    private final Supplier<ConnectionService> connectionService;

    @Autowired
    public DataStoreAgentManagerImpl(ConnectionServiceProvider connectionServiceProvider,
                                     ObjectMapper objectMapper,
                                     DataStoreIndexServerAddressPersistence dataStoreIndexServerAddressPersistence)
    {
        this.connectionServiceProvider = connectionServiceProvider;
        this.objectMapper = objectMapper;
        this.dataStoreIndexServerAddressPersistence = dataStoreIndexServerAddressPersistence;
        // Memoized: the provider is called only on the first client request, with proxying
        // disabled, and that service is reused for all later clients.
        this.connectionService = Suppliers.memoize(() -> connectionServiceProvider.create(Proxy::disabled));
    }

    @Override
    public Optional<DataStoreAgentClient> getDataStoreAgentClient()
    {
        try
        {
            // The address is read again on each call, so a changed host or port takes effect on
            // the next client.
            Optional<WebServerAddress> searchServiceAddress = dataStoreIndexServerAddressPersistence.read();

            if (searchServiceAddress.isPresent())
            {
                WebServerAddress webServerAddress = searchServiceAddress.get();

                DataStoreAgentEndPoint dataStoreAgentEndPoint = new DataStoreAgentEndPointImpl(webServerAddress.getHost(), webServerAddress.getPort());
                // Each call returns a new client; only the connection service and object mapper
                // are shared between them.
                return Optional.of(new DataStoreAgentClient(dataStoreAgentEndPoint, connectionService.get(), objectMapper));
            }
        }
        catch (IOException ex)
        {
            // Read failures are logged and reported as empty, the same as a missing address.
            LOGGER.error("Unable to read data store agent web config", ex);
        }

        return Optional.empty();
    }
}
