/*
 * Starts the agent process. It reads flag/value pairs, sends logging to a file in the log
 * directory, optionally writes a pid file and sets the index path. It then starts a Spark server
 * on a loopback port and publishes that address for the service. After that, work is driven by the
 * REST routes and by a background task that runs session cleanup every minute. The stop route runs
 * session cleanup with true before stopping the server, while the periodic task passes false.
 */
package com.talrotro.agent.datastore;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressLocation;
import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.config.JSonProvider;
import com.talrotro.agent.datastore.controller.IndexController;
import com.talrotro.agent.datastore.controller.SearchController;
import com.talrotro.agent.datastore.controller.ServiceController;
import com.talrotro.agent.datastore.rest.RestRouter;
import com.talrotro.agent.datastore.utils.SocketUtil;
import com.talrotro.agent.datastore.web.WebServerAddressPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

import spark.Service;

/**
 * The search-index agent the service starts as a process of its own:
 * {@code -i <indexDir> -c <configDir> -l <logDir> [-r <runDir>]}. It serves its API on a free
 * loopback port and leaves the address in {@code <configDir>/datastore/webserver.json} for the service.
 */
public final class DataStoreAgentApplication {
    private static final String HOST = "127.0.0.1";

    private DataStoreAgentApplication() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        // Arguments are taken as pairs, so a trailing unpaired argument is ignored and a repeated
        // flag keeps its last value; for example "-i a -c b -l c x" yields three options and drops
        // "x".
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        // checkArgument throws IllegalArgumentException with the usage text when -i, -c or -l is
        // missing; -r is the only optional flag.
        Preconditions.checkArgument(options.containsKey("-i") && options.containsKey("-c") && options.containsKey("-l"),
                "Usage: -i <indexDir> -c <configDir> -l <logDir> [-r <runDir>]");
        ConfigurationBuilder<BuiltConfiguration> log = ConfigurationBuilderFactory.newConfigurationBuilder();
        log.add(log.newAppender("agent", "File").addAttribute("fileName", Paths.get(options.get("-l"), "datastore.log").toString())
                .add(log.newLayout("PatternLayout").addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n")));
        // reconfigure replaces the current log4j configuration, so from here on all logging goes
        // to datastore.log through one file appender at INFO.
        Configurator.reconfigure(log.add(log.newRootLogger(Level.INFO).add(log.newAppenderRef("agent"))).build());
        if (options.containsKey("-r")) {
            Path pidFile = Paths.get(options.get("-r"), "datastore.pid");
            // The pid is written as ASCII digits, and deleteOnExit removes the file only when the
            // JVM exits normally.
            Files.write(pidFile, Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
            pidFile.toFile().deleteOnExit();
        }

        // Must run before anything calls DatabaseConfig.getIndexPath, which throws while the path
        // is still null, so it is set before any route can be served.
        DatabaseConfig.setIndexPath(options.get("-i"));
        Gson gson = JSonProvider.getInstance().getGson();
        Service service = Service.ignite().ipAddress(HOST).port(SocketUtil.findFreePort());
        RestRouter.route(service, gson, new SearchController(), new IndexController(), new ServiceController(() -> {
            AgentApplicationContext.indexSessionCache().cleanupSessions(true);
            service.stop();
        }));
        // Blocks until the server is listening, so service.port() below reports the bound port and
        // the address file appears only once requests can be answered.
        service.awaitInitialization();

        Path addressFile = Paths.get(options.get("-c"), "datastore", WebServerAddressLocation.WEB_SERVER_ADDRESS_FILE);
        Files.createDirectories(addressFile.getParent());
        // Written last, after the directory is created if it is absent, so a reader of
        // webserver.json finds a server that is already up.
        new WebServerAddressPersistence(() -> addressFile).write(new WebServerAddress(HOST, service.port(), WebServerAddress.DEFAULT_PROTOCOL));

        // Sessions the service stopped keeping alive are rolled back, and stale index folders cleaned up.
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            // A daemon thread, so the scheduler alone does not keep the JVM running once the
            // server has stopped.
            Thread thread = new Thread(runnable, "session-expiry");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> AgentApplicationContext.indexSessionCache().cleanupSessions(false), 0, 1, TimeUnit.MINUTES);
    }
}
