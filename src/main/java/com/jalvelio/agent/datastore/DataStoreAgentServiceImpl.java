/*
 * Checks whether the data store agent answers its health endpoint and, if not, launches it as a
 * child java process and polls until it responds. Both steps find the agent through the manager's
 * persisted address, so a fresh launch is detected once that address can be read and the agent
 * answers. On shutdown it asks the agent to stop, and force-kills only a process it launched
 * itself when the stop is not accepted.
 */
package com.jalvelio.agent.datastore;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentService;
import com.jalvelio.service.insight.index.DataStoreIndexConfiguration;
import com.jalvelio.service.insight.index.DataStoreIndexConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DataStoreAgentStartupRetrySetting;
import com.jalvelio.shared.settings.RemoteTunnelDiscoveryDisabledSetting;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import jakarta.annotation.PreDestroy;

import org.eclipse.jetty.client.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataStoreAgentServiceImpl implements DataStoreAgentService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreAgentServiceImpl.class);

    private final DataStoreIndexConfigurationFactory dataStoreIndexConfigurationFactory;
    private final DataStoreAgentManagerImpl datastoreAgentManager;
    private final StringResource strRes;
    private final RemoteTunnelDiscoveryDisabledSetting discoveryDisabledSetting;
    private final DataStoreAgentStartupRetrySetting dataStoreAgentStartupRetrySetting;
    private final SettingStore settingStore;
    /**
     * Set only by startDataStoreAgent; null when the agent was already running or was never
     * started here.
     */
    private Process dataStoreProcess;

    @Autowired
    DataStoreAgentServiceImpl(DataStoreIndexConfigurationFactory dataStoreIndexConfigurationFactory,
                              DataStoreAgentManagerImpl datastoreAgentManager,
                              StringResource strRes,
                              RemoteTunnelDiscoveryDisabledSetting discoveryDisabledSetting,
                              DataStoreAgentStartupRetrySetting dataStoreAgentStartupRetrySetting,
                              SettingStore settingStore)
    {
        this.dataStoreIndexConfigurationFactory = dataStoreIndexConfigurationFactory;
        this.datastoreAgentManager = datastoreAgentManager;
        this.strRes = strRes;
        this.discoveryDisabledSetting = discoveryDisabledSetting;
        this.dataStoreAgentStartupRetrySetting = dataStoreAgentStartupRetrySetting;
        this.settingStore = settingStore;
    }

    @Override
    public boolean isEnabled()
    {
        // Let the optional service know if it should be enabled, and log that out
        if (discoveryDisabledSetting.getValue(settingStore))
        {
           LOGGER.info(strRes.getString("analysis.insight.scan.disabled"));
           return false;
        }

        return true;
    }

    /**
     * Attempts to start up the Datastore Agent.
     *
     * @throws IOException if error while starting process
     */
    @Override
    public synchronized void startDataStoreAgent(Consumer<String> startUpLogger) throws IOException
    {
        // Synchronized so two callers can't both fail the health check and launch two agents.
        logMsg("datastore.agent.check.running", startUpLogger);

        // A single health attempt; an agent that already answers skips the launch entirely.
        if (!doDataStoreAgentHealthCheck())
        {
            logMsg("datastore.agent.start", startUpLogger);

            List<String> processArgs = new ArrayList<>();
            DataStoreIndexConfiguration dataStoreIndexConfiguration = dataStoreIndexConfigurationFactory.get();
            // The child runs on this JVM's java executable. The agent runs on Jetty 9 (sparkjava): where the
            // folder of its jars is named, its classpath is that folder and this program's code.
            processArgs.add(dataStoreIndexConfiguration.getJreDirectory().toString());
            // Command shape: <java> -cp <classpath>
            // com.talrotro.agent.datastore.DataStoreAgentApplication -i <index dir> -c <config
            // dir> -l <log dir> [-r <run dir>].
            processArgs.add("-cp");
            String agentLib = System.getProperty("com.talrotro.datastore.lib");
            processArgs.add(agentLib == null ? System.getProperty("java.class.path") : agentLib + File.separator + "*" + File.pathSeparator
                    + Paths.get(URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString())));
            processArgs.add("com.talrotro.agent.datastore.DataStoreAgentApplication");
            processArgs.add("-i");
            processArgs.add(dataStoreIndexConfiguration.getIndexDirectory().toString());
            processArgs.add("-c");
            processArgs.add(dataStoreIndexConfiguration.getConfigDirectory().toString());
            processArgs.add("-l");
            processArgs.add(dataStoreIndexConfiguration.getLogDirectory().toString());

            // -r is passed only when the configuration has a run directory, i.e. when a pid file
            // property was set.
            if (dataStoreIndexConfiguration.getRunDirectory() != null)
            {
                processArgs.add("-r");
                processArgs.add(dataStoreIndexConfiguration.getRunDirectory().toString());
            }

            ProcessBuilder pb = new ProcessBuilder(processArgs);
            // The child writes to this process's standard streams, so its output appears here and
            // no pipe needs draining.
            pb.inheritIO();

            this.dataStoreProcess = pb.start();

            // Wait for agent to startup and we can communicate with it
            int connectionRetryAttempts = dataStoreAgentStartupRetrySetting.getValue(settingStore);
            // Passing no client makes each attempt look up the agent's address again, so the loop
            // succeeds once the new agent's address is stored and the agent answers.
            if (!waitForAgentStartup(null, connectionRetryAttempts))
            {
                // This throws without stopping the launched child.
                throw new IOException(strRes.getString("datastore.agent.start.failed"));
            }
        }

        logMsg("datastore.agent.running", startUpLogger);
    }

    public boolean isDataStoreRunning()
    {
        return doDataStoreAgentHealthCheck();
    }

    private void logMsg(String msg, Consumer<String> startUpLogger)
    {
        startUpLogger.accept(strRes.getString(msg));
    }

    /**
     * Performs a simple health check on data store agent.
     *
     * @param dataStoreAgentClient agent client
     * @return true if the data store agent is running
     */
    private boolean waitForAgentStartup(@Nullable DataStoreAgentClient dataStoreAgentClient, int retryAttempts)
    {
        // Holds an interrupt so it can be logged with its cause after the loop.
        Exception error = null;
        DataStoreAgentClient client = dataStoreAgentClient;

        try
        {
            // Because this is a do-while, at least one attempt runs even when retryAttempts is 0
            // or less. With 50 attempts the loop tries up to 50 times, pausing 200 ms after each
            // miss, about 10 seconds plus request time.
            do
            {
                if (client == null)
                {
                    client = datastoreAgentManager.getDataStoreAgentClient().orElse(null);
                }

                if (client != null)
                {
                    try
                    {
                        ContentResponse response = client.GET("/service/health").send();
                        int status = response.getStatus();

                        // Only status 200 counts as healthy; another status, an execution failure
                        // or a timeout just uses up one attempt.
                        if (status == 200)
                        {
                            return true;
                        }
                    }
                    catch (ExecutionException | TimeoutException e) { }
                }

                --retryAttempts;
                // The pause also follows the last failed attempt before the loop exits.
                Thread.sleep(200L);
            }
            while (retryAttempts > 0);
        }
        catch (InterruptedException e)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.interrupted"));
            // The interrupt flag is restored so callers can still see it; the method then reports
            // the agent as not running.
            Thread.currentThread().interrupt();
            error = e;
        }

        if (error != null)
        {
            LOGGER.error(strRes.getString("datastore.agent.contacting.failed"), error);
        }

        if (dataStoreAgentClient == null)
        {
            LOGGER.error(strRes.getString("datastore.agent.not.found"));
        }

        return false;
    }

    private boolean doDataStoreAgentHealthCheck()
    {
        Optional<DataStoreAgentClient> dataStoreAgentClient = datastoreAgentManager.getDataStoreAgentClient();
        // One attempt with the known client; a missing or unreadable address gives false without
        // any request.
        return dataStoreAgentClient.filter(storeAgentClient -> waitForAgentStartup(storeAgentClient, 1)).isPresent();
    }

    @PreDestroy
    private void destroy()
    {
        Optional<DataStoreAgentClient> agent = datastoreAgentManager.getDataStoreAgentClient();

        if (!agent.isPresent())
        {
            return;
        }

        try
        {
            // Asks the agent to stop itself; 202 means accepted, and 404 is also treated as done.
            ContentResponse response = agent.get().POST("/service/stop").send();
            int status = response.getStatus();

            if (status == 202 || status == 404)
            {
                return;
            }

            // The stop request was not accepted, so kill the process if we launched it.
            if (dataStoreProcess != null && dataStoreProcess.isAlive())
            {
                dataStoreProcess.destroyForcibly();
            }
        }
        catch (InterruptedException | TimeoutException | ExecutionException e)
        {
            // Transport failures are only logged at debug level and leave any launched process
            // running.
            LOGGER.debug(e.getMessage(), e);
        }
    }
}
