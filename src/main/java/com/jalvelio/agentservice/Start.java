/*
 * Entry point of the agent service. main sets system properties, writes the pid file, resolves
 * application locations and configures logging. initialize then takes the single-instance lock,
 * settles the RPC port, applies the debug level, builds the Spring context and stores the
 * ServiceImpl. A failure at any of these stages exits with status 1. Stop is the counterpart: it
 * shuts down that stored service and interrupts leftover non-daemon threads.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.core.ClientEditionService;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.service.ServiceImpl;
import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.log.LogConfig;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.service.locations.ConfigPathImpl;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.AppLayout;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.common.app.ApplicationInfoLogger;
import com.jalvelio.common.app.ApplicationInfoParser;
import com.jalvelio.shared.app.DefaultExceptionHandler;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.shared.settings.DebugSetting;
import com.jalvelio.shared.startup.AppLocations;
import com.jalvelio.shared.startup.DefaultAppLocations;
import com.jalvelio.shared.startup.PidFile;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.collect.Lists;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Start implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Start.class);

    /**
     * Assigned only at the end of a successful initialize; Stop dereferences it, so Stop relies on
     * initialize having completed.
     */
    private static ServiceImpl service;
    private final AppLocations appLocations;

    private Start(AppLocations appLocations) {
        this.appLocations = appLocations;
    }

    /**
     * Stops the service and interrupts any remaining non-daemon threads.
     */
    public static void Stop() {
        LOGGER.debug("Stop called");

        service.shutdown();

        // activeCount is an estimate for the current thread group. enumerate may fill fewer slots
        // than the array holds, hence the null checks below.
        if (Thread.activeCount() > 1) {
            Thread[] threads = new Thread[Thread.activeCount()];
            Thread.enumerate(threads);

            for (Thread thread : threads) {
                if (thread != null && thread != Thread.currentThread() && !thread.isDaemon()) {
                    LOGGER.warn("Non Daemon Thread " + thread.getName() + " still active. Interrupting...");
                    thread.interrupt();
                    try {
                        // Each interrupted thread gets a 500 ms grace period, so three lingering
                        // non-daemon threads add about 1.5 s.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Wait on iterruption of Non Daemon Thread " + thread.getName() + " interrupted");
                    }
                }
            }
            // This recount does not skip the current thread, so a count of 1 can be the caller
            // alone. Anything above 1 forces exit status 99.
            int activeCount = 0;
            threads = new Thread[Thread.activeCount()];
            Thread.enumerate(threads);

            for (Thread thread : threads) {
                if (thread != null && !thread.isDaemon()) {
                    activeCount++;
                }
            }
            if (activeCount > 1) {
                LOGGER.error(String.format("%d Non Daemon Threads still active, forcing exit", activeCount));
                System.exit(99);
            }
        }

        LOGGER.info("Shutdown Complete");
    }

    public static void main(String[] args) {

        // These properties are set first, before any class that might read them is used.
        enableUnlimitedJCE();
        setLaunchMechanism();

        PidFile.writePidFile();

        DefaultAppLocations locations;
        // A failure here happens before logging exists, so it is reported on stderr.
        try {
            locations = new DefaultAppLocations();
        } catch (Throwable ex) {
            System.err.println("Could not initialize application locations, exiting");
            ex.printStackTrace();
            System.exit(1);
            return;
        }

        Start start;
        try {
            // The uncaught-exception handler is installed before logging is configured, so
            // failures from this point on are covered.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
            start = new Start(locations);
            start.initLogging();
        } catch (Throwable ex) {
            System.err.println("Could not initialize logging, exiting");
            ex.printStackTrace();
            System.exit(1);
            return;
        }

        try {
            // A false result means the lock is held elsewhere, the port could not be set up, or
            // the lock directory could not be created.
            if (!start.initialize()) {
                LOGGER.error("Could not initialize service, exiting");
                System.exit(1);
            }
        } catch (Throwable ex) {
            LOGGER.error("Could not initialize service, exiting", ex);
            System.exit(1);
            return;
        }

        try {
            ThreadControl control = ThreadControl.INSTANCE;
            // The thread runs Start.run, whose body is empty.
            Thread thread = control.newThread(start, "Start");
            thread.start();
        } catch (Throwable ex) {
            LOGGER.error("Could not start service thread, exiting", ex);
            System.exit(1);
        }

        // The -beta argument enables UI developer mode; this happens after the service thread has
        // started.
        if (Lists.newArrayList(args).contains("-beta")) {
            BetaFeatureFlag.UI_DEVELOPER_MODE.setEnabled(true);
        }
    }

    private static void setLaunchMechanism() {
        // On Mac, child processes are launched with fork
        if (Platform.isMac()) {
            java.lang.System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
        }
    }

    private static void enableUnlimitedJCE() {
        java.lang.System.setProperty("crypto.policy", "unlimited");
    }

    /**
     * Adds a shutdown hook to the Java Runtime to notify the native service of a shutdown of the Java Virtual Machine.
     */
    public static void addShutdownNotificationHook(final long objPtr) {
        LOGGER.trace("Adding shutdown hook to notify native service of shutdown");
        ThreadControl control = ThreadControl.INSTANCE;
        Thread hook = control.newThread(() -> {
            try {
                LOGGER.trace("Notifying native service of shutdown");
                shutdownNotification(objPtr);
                LOGGER.trace("Native service notified of shutdown");
            } catch (Throwable ex) {
                LOGGER.error("Error notifying native service of shutdown", ex);
            }
        }, "shutdown-hook");
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /**
     * Declared native, so its body is supplied by a native library, not by Java.
     */
    private static native void shutdownNotification(long objPtr);

    /**
     * Order matters: the lock check runs first, so a second instance returns false before it
     * touches the port setting or builds a context.
     */
    private boolean initialize() throws IOException {
        ConfigPath configPath = new ConfigPathImpl(appLocations);
        ClientEditionService.checkClientEdition();

        if (!singleInstanceCheck(configPath)) {
            return false;
        }

        if (!initPorts(configPath)) {
            return false;
        }

        initDebugLogging(configPath);

        //create spring context
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();
        applicationContext.getEnvironment().setActiveProfiles("production");
        // appLocations is registered before refresh so that beans created during refresh can be
        // injected with it.
        applicationContext.getBeanFactory().registerSingleton("appLocations", appLocations);
        applicationContext.register(MainApplicationContext.class);
        // Closes the Spring context when the JVM exits.
        applicationContext.registerShutdownHook();
        applicationContext.refresh();

        // The data and log folders that /info reports: the jobs write their files there without creating them.
        Locations locations = applicationContext.getBean(Locations.class);
        SettingStore settingStore = applicationContext.getBean(AccountSettingsManager.class).getSettingStore();
        Files.createDirectories(locations.getDataLocation().resolvePath(settingStore));
        Files.createDirectories(locations.getLogsLocation().resolvePath(settingStore));

        service = applicationContext.getBean(ServiceImpl.class);
        return true;
    }

    /**
     * PortPicker reads or assigns the RPC port under the given key in the user property store. The
     * log line says "chosen as" when isNewValue is true and "defined as" otherwise. Any
     * RuntimeException turns into a false result.
     */
    private boolean initPorts(ConfigPath configPath) {
        PortPicker portChooser = new PortPicker();
        try {
            PortPicker.PickResult portResult = portChooser.getPortResult(PropertyStore.getUserPropertyStore(configPath),
                    "service.rpc-server.localhost.port");
            LOGGER.info(String.format(" %s %s %d",
                    portResult.propertyKey, portResult.isNewValue ? "chosen as" : "defined as", portResult.propertyValue));
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("Unable setup ports: " + e.getMessage(), e);
        }
        return false;
    }

    private void initLogging() {
        try {
            // The log directory goes into a system property before the configuration is loaded, so
            // the log configuration can use it. If this fails, defaults are applied and the file
            // config is skipped.
            java.lang.System.setProperty("backuppro.log.dir", appLocations.getLogDir().getAbsolutePath());
        } catch (Exception ex) {
            initLogDefaults();
            LOGGER.error("Error initialising logging", ex);
            return;
        }

        File logProperties = new File(appLocations.getConfigDir(), "log.properties");
        // The file is rewritten from the bundled copy both when it is absent and when its name
        // property does not match LogConfig.NAME.
        if (!isLogConfigPresent(logProperties)) {
//          try to overwrite in case the logging settings are invalid
            createDefaultConfig(logProperties);
        }

        // If the file cannot be read, including after a failed default copy, log4j falls back to
        // its defaults at INFO.
        try (InputStream inputStream = Files.newInputStream(logProperties.toPath(), StandardOpenOption.READ)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            PropertiesConfiguration config = new PropertiesConfigurationBuilder()
                    .setRootProperties(properties)
                    .build();
            Configurator.reconfigure(config);
        } catch (IOException e) {
            initLogDefaults();
            LOGGER.error("Error initialising logging", e);
        }

        // Startup information is parsed from the service jar and logged; failures here are only
        // logged and do not stop startup.
        try {
            PropertiesStringResource strRes = new PropertiesStringResource();
            ApplicationInfoParser parser = new ApplicationInfoParser(strRes);
            ApplicationInfo info = parser.parse(AppLayout.getServiceJarPath());
            ApplicationInfoLogger logger =
                    new ApplicationInfoLogger(strRes, strRes.format("service.application.name"));
            logger.log(LOGGER, info);
        } catch (Exception e) {
            LOGGER.error("Could not log startup information", e);
        }
    }

    private void createDefaultConfig(File logProperties) {
        // Copies the classpath resource /log.properties over the target, truncating any existing
        // content.
        try (InputStream stream = Start.class.getResourceAsStream("/log.properties")) {
            Files.write(logProperties.toPath(), stream.readAllBytes(), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            initLogDefaults();
            LOGGER.error("Could not find valid log configuration", e);
        }
    }

    /**
     * Returns true only when the file exists and its name property equals LogConfig.NAME, ignoring
     * case. A missing name gives null, and the comparison is false.
     */
    private boolean isLogConfigPresent(File logProperties) {
        if (!logProperties.exists()) {
            return false;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(logProperties.toPath())) {
            properties.load(reader);
            String configName = properties.getProperty("name");
            return LogConfig.NAME.equalsIgnoreCase(configName);
        } catch (IOException e) {
            initLogDefaults();
            LOGGER.error("Could not find valid log configuration", e);
            return false;
        }
    }

    private void initLogDefaults() {
        // Resets log4j to its built-in default configuration, then sets the root level to INFO.
        Configurator.reconfigure(new DefaultConfiguration());
        Configurator.setRootLevel(Level.INFO);
    }

    private void initDebugLogging(ConfigPath configPath) {
        //debug logging
        DebugSetting debugSetting = new DebugSetting();
        Map<String, Object> propertiesAsMap = PropertyStore.getUserPropertyStore(configPath).getPropertiesAsMap();
        // The setting value is read as a String; parseBoolean gives true only for "true" in any
        // case, so a missing or other value leaves the level unchanged.
        boolean isDebugEnabled = Boolean.parseBoolean((String) propertiesAsMap.get(debugSetting.getKey()));
        if (isDebugEnabled) {
            Configurator.setRootLevel(Level.DEBUG);
        }
    }

    @Override
    public void run() {
    }

    private boolean singleInstanceCheck(ConfigPath configPath) {
        try {
            SingleInstanceUtil.SingleInstanceLock lock = SingleInstanceUtil.trySingleInstanceLock(configPath);
            if (lock == null) {
                return false;
            }

            // The hook releases the file lock and closes its stream when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(lock::close));
        } catch (IOException e) {
            // An IOException, such as one from opening the lock file, is treated like a held lock
            // and stops startup.
            LOGGER.error("Application already running: " + e.getMessage(), e);
            return false;
        }

        return true;
    }

}
