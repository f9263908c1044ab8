/*
 * Stops, starts or restores the backup service around an update, with the action chosen by
 * setAction before each perform call. On Mac and Linux one stop or start command comes from an
 * environment-variable override or from the startup tags, and a stop is confirmed by binding the
 * service's configured web port. On Windows the service names come from the toolkit, auxiliary
 * services are stopped and started alongside the main ones, and after a confirmed stop the service
 * executables are renamed with a .disabled suffix. The renamed files are kept in an in-memory
 * list, so a later ROLLBACK on the same instance can rename them back. isSuccess reports the
 * outcome of STOP only.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.Util;
import com.jalvelio.backup5.updater.win.WindowsService;
import com.jalvelio.backup5.updater.win.WindowsServiceInfo;
import com.jalvelio.backup5.updater.win.WindowsUpdateToolkit;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.talrotro.shared.fsmeta.model.Tag;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Stop/start application services.
 * <p/>
 * Service is stopped before update, and started after update/update revert.
 */
public class ServiceLifeCycleActivity extends AbstractUpdaterActivity {

    /**
     * STOP halts the services and, on Windows, disables their executables; ROLLBACK only renames
     * those executables back; START launches the services.
     */
    public enum Action {STOP, START, ROLLBACK}

    private static final String DISABLED_SUFFIX = ".disabled";
    private final AppLocations locations;
    private final WindowsUpdateToolkit windowsUpdateToolkit;
    private final Os osId;
    /**
     * Holds the files renamed to their .disabled name during STOP; ROLLBACK removes each entry
     * once it is renamed back, so the same instance must handle both actions.
     */
    private final List<File> renamedExecutables = new ArrayList<>();
    /**
     * On Linux STARTUP_SYSTEMD wins over STARTUP_INITD when both are present, and with neither the
     * command lookup throws.
     */
    private final Set<Tag> tags;
    private Action action;
    /**
     * Set only on the STOP path and false until then; START and ROLLBACK never change it.
     */
    private boolean success;

    public ServiceLifeCycleActivity(AppLocations locations, Logger logger, WindowsUpdateToolkit windowsUpdateToolkit,
                                    Os osId, Set<Tag> tags) {
        super(logger);
        this.locations = locations;
        this.windowsUpdateToolkit = windowsUpdateToolkit;
        this.osId = osId;
        this.tags = tags;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void perform() {
        // perform must follow setAction; the action is kept, so calling perform again repeats it.
        if (this.action == null) {
            throw new IllegalStateException("action not initialized");
        }

        try {
            if (this.action == Action.STOP) {
                stopServices();
            } else if (this.action == Action.ROLLBACK) {
                restoreRenamedExecutables();
            } else {
                startServices();
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Could not perform action " + this.action, e);
        }
    }

    private void restoreRenamedExecutables() {
        logger.info("Restoring service executable files");
        // An explicit Iterator lets restored entries be removed while looping; entries whose
        // original path already exists, or whose rename fails, stay in the list.
        for (Iterator<File> itter = renamedExecutables.iterator(); itter.hasNext();) {
            File exe = itter.next();
            String path = exe.getAbsolutePath();
            if (path.endsWith(DISABLED_SUFFIX)) {
                path = path.substring(0, path.length() - DISABLED_SUFFIX.length());
                File dest = new File(path);
                // An existing file at the original path is never overwritten, and the .disabled
                // file is then left where it is.
                if (!dest.exists()) {
                    // This local shadows the success field, which a rollback never changes.
                    boolean success = exe.renameTo(dest);
                    if (success) {
                        itter.remove();
                    } else {
                        logger.error("Could not rename disabled executable " + path);
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, so changes made by a caller are seen by a later ROLLBACK.
     */
    public List<File> getRenamedExecutables() {
        return renamedExecutables;
    }

    public boolean isSuccess() {
        return success;
    }

    private void stopServices() throws IOException, InterruptedException {
        // Mac and Linux share the command-based path and Windows uses the service toolkit; any
        // other value sets success to false and throws out of perform.
        switch (this.osId) {
            case MAC:
            case LINUX:
                stopService();
                return;
        }
        if (this.osId == Os.WINDOWS) {
            stopWindows();
        } else {
            this.success = false;
            throw new IllegalStateException("Unknown osId");
        }
    }

    /**
     * Runs the stop check and stores its boolean in success; any exception from the check,
     * including the RuntimeException that stopWindowsServices wraps around checked failures,
     * counts as not stopped.
     */
    private void ensureServiceStopped(Supplier<Boolean> stopService) {
        logger.info("Ensure backup service is down");
        boolean serviceStopped;
        try {
            serviceStopped = stopService.get();
            success = serviceStopped;
        } catch (Exception ex) {
            logger.error("Could not ensure backup service is down", ex);
            success = false;
        }
    }

    /**
     * Exit codes are only logged, never checked; whether the service really stopped is decided
     * afterwards by ensureServiceStopped. An empty list is logged and runs nothing.
     */
    private void executeStopCommands(List<String[]> stopCommands) throws IOException, InterruptedException {
        if (stopCommands.isEmpty()) {
            logger.info("No service was found to be stopped");
        }
        for (String[] stopCommand : stopCommands) {
            StringBuilder sb = new StringBuilder("Stopping service:");
            for (String entry : stopCommand) {
                sb.append(' ');
                sb.append(entry);
            }
            logger.info(sb.toString());

            ExecResult result = Util.exec(logger, stopCommand);
            logger.info(result.toString());
        }
    }

    private void stopWindows() throws IOException, InterruptedException {
        // Names are looked up from the install directory; finding none fails the stop, because the
        // update needs a known running service to stop.
        List<WindowsServiceInfo> services = windowsUpdateToolkit
                .retrieveWindowsServiceNames(this.getLocations().getInstallDir().getAbsolutePath());
        if (services.isEmpty()) {
            logger.error("Service not found and must be running for update to proceed");
            success = false;
            return;
        }

        List<String> serviceNames = services.stream().map(info -> {
            String serviceName = info.getServiceName();
            logger.info("Service " + serviceName + " will be stopped");
            return serviceName;
        }).collect(Collectors.toList());

        // Runs before any stop so that service.properties names the service actually found; with
        // several names only the first is used.
        repairServiceNameInServiceProperties(serviceNames);

        // Each service gets its own sc command, e.g. a service named X yields {sc, stop, X}.
        List<String[]> stopCommands = serviceNames.stream()
                .map(serviceName -> new String[]{"sc", "stop", serviceName}).collect(Collectors.toList());
        executeStopCommands(stopCommands);

        // The sc exit codes are not checked, so this waits for each service to reach the stopped
        // state and records the result in success.
        ensureServiceStopped(() -> stopWindowsServices(services));

        // Executables are disabled only after every main service is confirmed stopped.
        if (success && osId == Os.WINDOWS) {
            renameServiceExecutables();
        }
    }

    private void stopService() throws IOException, InterruptedException {
        // The command lookup runs outside ensureServiceStopped, so a missing startup tag throws
        // straight out of perform without touching success.
        List<String[]> stopCommands = Collections.singletonList(getServiceStopCommand());
        executeStopCommands(stopCommands);

        // A free web port is taken as proof that the service has stopped.
        ensureServiceStopped(this::checkPortToDetectIfServiceHasStopped);
    }
    private String[] getServiceStopCommand() {
        // An environment override is used as is on any OS; otherwise Mac unloads the launchd plist
        // and Linux picks systemd or init.d by tag.
        String[] override = parseOverrideCommand("BACKUPPRO_SERVICE_STOP_COMMAND");
        if (override != null) return override;
        switch (this.osId) {
            case MAC:
                return new String[]{"/bin/launchctl", "unload", "/Library/LaunchDaemons/com.talrotro.backuppro.service.plist"};
            case LINUX:
                if (tags.contains(Tag.STARTUP_SYSTEMD)) {
                    return new String[]{"systemctl", "stop", "backuppro.service"};
                } else {
                    if (tags.contains(Tag.STARTUP_INITD)) {
                        return new String[]{"/etc/init.d/backuppro", "stop"};
                    } else {
                        logger.error("No recognised startup type tag in setup.properties, unable to stop service");
                        throw new RuntimeException("No recognised startup type tag");
                    }
                }
            default:
                // Other OS values land here; stopService is only called for MAC and LINUX.
                throw new AssertionError();
        }
    }

    private String[] getServiceStartCommand() {
        // Mirrors getServiceStopCommand with its own environment variable and the load and start
        // verbs.
        String[] override = parseOverrideCommand("BACKUPPRO_SERVICE_START_COMMAND");
        if (override != null) return override;
        switch (this.osId) {
            case MAC:
                return new String[]{"/bin/launchctl", "load", "/Library/LaunchDaemons/com.talrotro.backuppro.service.plist"};
            case LINUX:
                if (tags.contains(Tag.STARTUP_SYSTEMD)) {
                    return new String[]{"systemctl", "start", "backuppro.service"};
                } else {
                    if (tags.contains(Tag.STARTUP_INITD)) {
                        return new String[]{"/etc/init.d/backuppro", "start"};
                    } else {
                        logger.error("No recognised startup type tag in setup.properties, unable to start service");
                        throw new RuntimeException("No recognised startup type tag");
                    }
                }
            default:
                throw new AssertionError();
        }
    }

    /**
     * Splits on runs of whitespace with no quoting, so 'systemctl stop my.service' becomes three
     * arguments and no single argument can contain a space. An unset variable gives null, which
     * means use the default command.
     */
    private String[] parseOverrideCommand(String envVarName) {
        String override = System.getenv(envVarName);
        if (override == null) return null;
        return override.split("\\s+");
    }

    private void renameServiceExecutables() throws IOException, InterruptedException {
        logger.info("Renaming service executable files");

        // forEach cannot break out, so the success check at the top turns every later path into a
        // no-op after the first failed rename.
        windowsUpdateToolkit.getServiceExecutablePaths(this.getLocations().getInstallDir().getAbsolutePath())
                .forEach(exePath -> {
                    if (!success) return; // shortcut;
                    File exeFile = new File(exePath);
                    File dest = new File(exePath + DISABLED_SUFFIX);
                    String destAbsolutePath = dest.getAbsolutePath();
                    // A leftover .disabled file is deleted first so it does not block the rename;
                    // a failed delete is only logged and the rename is still tried.
                    if (dest.exists()) {
                        logger.info("Renamed service executable already exists, attempting to delete '" + destAbsolutePath + "'");
                        boolean destDeleted = dest.delete();
                        if (!destDeleted) {
                            logger.error("Could not delete '" + destAbsolutePath + "'");
                        }
                    }

                    logger.info("Attempting to rename file '" + exePath + "' to '" + destAbsolutePath + "'");
                    // This local shadows the field, which is set through this.success. For
                    // example, x.exe becomes x.exe.disabled and is recorded for ROLLBACK.
                    boolean success = exeFile.renameTo(dest);
                    if (success) {
                        renamedExecutables.add(dest);
                    } else {
                        logger.warn("Could not rename file '" + exePath
                                + "', assuming processes still running out of installation, reverting and exiting");
                        // A failed rename is treated as the install still being in use; files
                        // already renamed stay recorded so ROLLBACK can restore them.
                        this.success = false;
                    }
                });
    }

    /**
     * Swallows the interrupt; Thread.sleep clears the interrupted flag when it throws, so later
     * code does not see it.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            logger.info("Sleep interrupt suppressed", ex);
        }
    }

    /**
     * Reads the address and port from webserver.json in the config dir and tries to bind them;
     * binding succeeds only once the service has released the port. The file is re-read on each of
     * the 30 tries with a 2 s pause after each failure, so it gives up after about 60 s of
     * waiting.
     */
    private boolean checkPortToDetectIfServiceHasStopped() {
        File wsJsonFile = new File(this.locations.getConfigDir(), "webserver.json");
        String address;
        int port;
        final int maxTries = 30;
        logger.info("Checking if service has stopped");

        for (int i = 0; i < maxTries; ++i) {
            try (Reader r = new FileReader(wsJsonFile)) {
                JsonObject ws = Json.parse(r).asObject();
                address = ws.getString("address", null);
                port = ws.getInt("port", -1);
                // A missing address, or a port of zero or less (the -1 default), counts as
                // unreadable and uses up one try.
                if (address == null || port <= 0) {
                    logger.warn("Could not parse service address from " + wsJsonFile);
                    sleepQuietly(2000);
                    continue;
                }
            } catch (Exception ex) {
                logger.warn("Could not parse service address from " + wsJsonFile, ex);
                sleepQuietly(2000);
                continue;
            }

            logger.info("Trying to bind to " + address + ":" + port);
            // Backlog 1; try-with-resources closes the socket right away, so the probe leaves the
            // port unbound.
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName(address))) {
                logger.info("Bound to " + address + ":" + port + ". Service has stopped.");
                return true;
            } catch (Exception ex) {
                logger.info("Unable to bind to " + address + ":" + port, ex);
                sleepQuietly(2000);
            }
        }

        logger.error("Timeout expired and service is still running. Aborting.");
        return false;
    }

    /**
     * Auxiliary service failures are only logged and never fail the stop; each main service must
     * reach the stopped state, and the first one that does not makes the result false without
     * checking the rest.
     */
    private boolean stopWindowsServices(List<WindowsServiceInfo> services) {
        WindowsService windowsService = new WindowsService(logger, windowsUpdateToolkit);
        try {
            for (WindowsServiceInfo service : this.windowsUpdateToolkit.getListOfAuxiliaryWinServices()) {
                final String serviceName = service.getServiceName();
                logger.info("Stopping auxiliary service " + serviceName);
                if (!windowsService.serviceExists(serviceName)) {
                    logger.info("Auxiliary service " + serviceName + " was not stopped, because it does not exist");
                    continue;
                }
                if (!windowsService.stopService(serviceName)) {
                    logger.warn("Could not stop auxiliary service " + serviceName);
                    continue;
                }
                if (!windowsService.waitForServiceToStop(service)) {
                    logger.info("Auxiliary service " + serviceName + " did not stop");
                    continue;
                }
                logger.info("Auxiliary service " + serviceName + " stopped");
            }

            for (WindowsServiceInfo service : services) {
                final String serviceName = service.getServiceName();

                logger.info("using sc to check if the service has stopped: " + serviceName);
                if (!windowsService.waitForServiceToStop(service)) {
                    logger.error("Service failed to stop: " + serviceName);
                    return false;
                }
            }
        } catch (IOException | InterruptedException ex) {
            // Wrapped because a Supplier cannot throw checked exceptions; ensureServiceStopped
            // catches it and records failure.
            throw new RuntimeException(ex);
        }
        return true;
    }

    /**
     * Makes service.name hold the first service name found. The comparison ignores case, so
     * 'Backup' against 'backup' needs no write, while a missing property never matches and is
     * written.
     */
    private void repairServiceNameInServiceProperties(List<String> serviceNames) {
        if (serviceNames.isEmpty()) {
            // Unreachable from stopWindows, which returns early on an empty list.
            throw new IllegalArgumentException("service names list must not be empty");
        } else if (serviceNames.size() > 1) {
            logger.warn("Multiple services found, but we expected only one service to exist");
        }
        String serviceName = serviceNames.get(0);

        File servicePropertiesFile = new File(this.getLocations().getConfigDir(), "service.properties");
        Properties properties = Util.readProps(servicePropertiesFile, logger);
        if (serviceName.equalsIgnoreCase(properties.getProperty("service.name"))) {
            // No repair needed
            return;
        }
        logger.info("Repairing service name in '" + servicePropertiesFile.getAbsolutePath() + "', new name is " + serviceName);
        properties.setProperty("service.name", serviceName);

        Util.writeProps(logger, servicePropertiesFile, properties, null);
    }

    /**
     * On Windows, auxiliary services are started first, and any that are missing or fail to start
     * are logged and skipped; then the main start commands are built and run for every OS.
     */
    private void startServices() throws IOException, InterruptedException {

        if (this.osId == Os.WINDOWS) {
            WindowsService windowsService = new WindowsService(logger, windowsUpdateToolkit);
            List<WindowsServiceInfo> serviceList = this.windowsUpdateToolkit.getListOfAuxiliaryWinServices();
            if (serviceList.size() > 0) {
                for (WindowsServiceInfo service : serviceList) {
                    final String serviceName = service.getServiceName();

                    logger.info("Starting auxiliary service " + serviceName);

                    if (!windowsService.serviceExists(serviceName)) {
                        logger.info("Service " + serviceName + " was not started, because it does not exist anymore");
                        continue;
                    }

                    if (!windowsService.startService(serviceName)) {
                        logger.warn("Could not start auxiliary service " + serviceName);
                        continue;
                    }
                    if (!windowsService.waitForServiceToStart(serviceName)) {
                        logger.info("Service " + serviceName + " did not start");
                        continue;
                    }
                    logger.info("Service " + serviceName + " started");
                }
            }
        }

        List<String[]> startCommands = new ArrayList<>();
        switch (this.osId) {
            case LINUX:
                // LINUX falls through to the MAC case, so with systemd the unit files are reloaded
                // before the start command runs; without systemd only the start command is added.
                if (tags.contains(Tag.STARTUP_SYSTEMD)) {
                    startCommands.add(new String[]{"systemctl", "daemon-reload"});
                }
            case MAC:
                startCommands.add(getServiceStartCommand());
                break;
            case WINDOWS:
                List<WindowsServiceInfo> services = this.windowsUpdateToolkit
                        .retrieveWindowsServiceNames(this.getLocations().getInstallDir().getAbsolutePath());
                for (WindowsServiceInfo service : services) {
                    String serviceName = service.getServiceName();
                    logger.info("Service " + serviceName + " will be started");
                    startCommands.add(new String[]{"sc", "start", serviceName});
                }
                break;
            // Any other OS starts nothing.
            default:
                return;
        }

        if (startCommands.isEmpty()) {
            logger.info("No service was found to be started");
        }

        for (String[] startCommand : startCommands) {
            StringBuilder sb = new StringBuilder("Starting service: ");
            for (String entry : startCommand) {
                sb.append(' ');
                sb.append(entry);
            }
            logger.info(sb.toString());

            int startCode = 0;
            int sleepTime = 0;
            // Up to four attempts, waiting 0, 2, 4 and then 6 s before each one, and a zero exit
            // code stops the retries. If all four fail, the last code is only logged and the next
            // command still runs.
            for (int i = 0; i < 4; ++i) {
                Thread.sleep(sleepTime);
                if (i > 0) {
                    logger.info("Retrying service start");
                }
                ExecResult result = Util.exec(logger, startCommand);
                logger.info(result.toString());

                startCode = result.getReturnCode();

                if (startCode == 0) {
                    break;
                }
                sleepTime += 2000;
            }
            if (startCode == 0) {
                logger.info("Service started");
            } else {
                logger.info("Service start process returned " + startCode);
            }
        }
    }
}
