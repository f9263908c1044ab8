/*
 * Removes leftover tray executables from the install directory and kills the processes that keep
 * them locked. Candidates are regular files whose names are a tray executable name with something
 * appended, and whose product version is below 18.11.12. A file that cannot be deleted is treated
 * as locked. After a pause, running processes whose executable resolves to a locked file and that
 * started before this JVM are killed, and after a second pause deletion is tried once more.
 * Filesystem access, process killing and the start-time clock sit behind small interfaces so they
 * can be replaced.
 */
package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.util.Logger;
import com.talrotro.shared.util.Sleeper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TrayDemolisher
{
    /**
     * Matched by prefix against lowercased file names; the exact name is never a candidate, only
     * names with extra characters after it.
     */
    private static final String[] TRAY_EXE_NAMES = new String[] { "tray.exe", "a5tray.exe", "serunner.exe" };
    private static final Duration TRAY_DESTRUCTION_DELAY = Duration.ofSeconds(10);
    private static final Duration PROCESS_DESTRUCTION_DELAY = Duration.ofSeconds(10);

    private final Path installDir;
    private final UpdateToolkit toolkit;
    private final Logger logger;
    private final FileService fileService;
    private final Supplier<Instant> jvmStartTimeProvider;
    private final Duration trayDestructionDelay;
    private final Duration processDestructionDelay;

    /**
     * Production wiring uses the real filesystem through FileService's default methods, the JVM
     * start time as the kill cutoff, and ten-second pauses.
     */
    public TrayDemolisher(Path installDir, WindowsUpdateToolkit toolkit, Logger logger)
    {
        this(
                installDir,
                new DefaultUpdateToolkit(toolkit),
                logger,
                new FileService() {
                },
                () -> Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()),
                TRAY_DESTRUCTION_DELAY,
                PROCESS_DESTRUCTION_DELAY
        );
    }

    /**
     * Lets every collaborator and both pauses be supplied, for example fake files and zero delays.
     */
    TrayDemolisher(
            Path installDir,
            UpdateToolkit toolkit,
            Logger logger,
            FileService fileService,
            Supplier<Instant> jvmStartTimeProvider,
            Duration trayDestructionDelay,
            Duration processDestructionDelay
    )
    {
        this.installDir = installDir;
        this.toolkit = toolkit;
        this.logger = logger;
        this.fileService = fileService;
        this.jvmStartTimeProvider = jvmStartTimeProvider;
        this.trayDestructionDelay = trayDestructionDelay;
        this.processDestructionDelay = processDestructionDelay;
    }

    /**
     * Files that still fail after the kill and the second attempt are only reported, not retried
     * again.
     */
    public void run() {
        List<Path> oldTrayFiles = getOldTrayFiles();
        List<Path> lockedOldTrayFiles = tryDelete(oldTrayFiles);

        if (!lockedOldTrayFiles.isEmpty()) {
            logger.info("Found {0} locked tray backup files, pausing {1}s to allow the trays to upgrade themselves",
                    lockedOldTrayFiles.size(), trayDestructionDelay.getSeconds());
            // This pause gives running trays a chance to exit on their own before anything is
            // killed.
            Sleeper.sleepUninterruptibly(trayDestructionDelay);

            killTraysStartedBeforeUpdater(lockedOldTrayFiles);

            logger.info("Pausing {0}s for processes to die", processDestructionDelay.getSeconds());
            Sleeper.sleepUninterruptibly(processDestructionDelay);

            lockedOldTrayFiles = tryDelete(lockedOldTrayFiles);

            if (!lockedOldTrayFiles.isEmpty()) {
                logger.error("Not all old trays could be killed and removed");
            }
            else {
                logger.info("All old trays killed and removed");
            }
        }
        else {
            logger.info("No stray trays found");
        }
    }

    /**
     * Each locked path is resolved to its real path so it can be compared with process executable
     * paths. A path that has vanished in the meantime is skipped silently, and other resolution
     * errors are logged; either way the path is left out of the kill set. Only processes started
     * before the JVM start time are targeted, so trays launched after the updater started are
     * spared.
     */
    private void killTraysStartedBeforeUpdater(List<Path> lockedOldTrayFiles)
    {
        Set<Path> paths = new HashSet<>();
        for (Path p : lockedOldTrayFiles) {
            try {
                paths.add(fileService.getRealPath(p));
            }
            catch (IOException ex) {
                if (!(ex instanceof NoSuchFileException || ex instanceof FileNotFoundException)) {
                    logger.error("Error getting real path of " + p, ex);
                }
            }
        }
        try {
            if (!toolkit.killMatchingProcessesStartedBefore(paths, jvmStartTimeProvider.get())) {
                logger.error("Failed to kill old tray processes started before the updater");
            }
        }
        catch (IOException | InterruptedException ex) {
            logger.error("Error killing old tray processes started before the updater", ex);
        }
    }

    /**
     * Returns the files whose deletion threw, in input order; an empty list means every file was
     * deleted.
     */
    private List<Path> tryDelete(List<Path> files)
    {
        List<Path> failures = new ArrayList<>();

        for (Path file : files) {
            try {
                fileService.delete(file);
            }
            catch (IOException ex) {
                logger.info("Unable to delete old tray executable {0}: ({1}) {2}", file, ex.getClass().getName(), ex.getMessage());
                failures.add(file);
            }
        }

        return failures;
    }

    /**
     * A listing error yields an empty list, which run reports as no stray trays.
     */
    private List<Path> getOldTrayFiles()
    {

        try (Stream<Path> files = fileService.list(installDir)) {
            return files
                    .filter(fileService::isRegularFile)
                    .filter(this::isOldTrayFile)
                    .filter(this::usesOldUpgradeDetectionMechanism)
                    .collect(Collectors.toList());
        }
        catch (IOException ex) {
            logger.error("Error listing old tray executables", ex);
            return Collections.emptyList();
        }
    }

    /**
     * For example, "TRAY.EXE.old" lowercases to "tray.exe.old", which starts with "tray.exe" and
     * differs from it, so it matches; "tray.exe" itself and "mytray.exe.old" do not match.
     */
    private boolean isOldTrayFile(Path f)
    {
        String filename = f.getFileName().toString().toLowerCase();

        for (String exeName : TRAY_EXE_NAMES) {
            if (filename.startsWith(exeName) && !filename.equals(exeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a reported version strictly below 18.11.12 qualifies. An absent version or a failed
     * lookup counts as not old, so the file is left in place.
     */
    private boolean usesOldUpgradeDetectionMechanism(Path path)
    {
        WindowsUpdateToolkit.ProductVersion threshold = new WindowsUpdateToolkit.ProductVersion("18.11.12");
        boolean defaultAssumption = false;

        try {
            Optional<WindowsUpdateToolkit.ProductVersion> productVersion = toolkit.getProductVersion(path);

            return productVersion
                    .map(v -> v.compareTo(threshold) < 0)
                    .orElse(false);
        }
        catch (IOException | InterruptedException ex) {
            logger.warn("Unable to detect product version for executable " + path, ex);
            return false;
        }
    }

    /**
     * The default methods delegate straight to java.nio.file, so an empty anonymous implementation
     * uses the real filesystem; overriding a single method replaces just that operation.
     */
    interface FileService
    {
        default Stream<Path> list(Path dir) throws IOException
        {
            return Files.list(dir);
        }

        default void delete(Path path) throws IOException
        {
            Files.delete(path);
        }

        default boolean isRegularFile(Path path)
        {
            return Files.isRegularFile(path);
        }

        default Path getRealPath(Path p) throws IOException {
            return p.toRealPath();
        }
    }

    /**
     * A narrow view of WindowsUpdateToolkit with only the two calls used here.
     */
    interface UpdateToolkit
    {
        boolean killMatchingProcessesStartedBefore(Set<Path> victimExecutables, Instant cutoff) throws IOException, InterruptedException;
        Optional<WindowsUpdateToolkit.ProductVersion> getProductVersion(Path executablePath) throws IOException, InterruptedException;
    }

    /**
     * Forwards both calls unchanged to the wrapped WindowsUpdateToolkit.
     */
    private static class DefaultUpdateToolkit implements UpdateToolkit
    {
        private final WindowsUpdateToolkit delegate;

        DefaultUpdateToolkit(WindowsUpdateToolkit delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean killMatchingProcessesStartedBefore(Set<Path> victimExecutables, Instant cutoff)
                throws IOException, InterruptedException
        {
            return delegate.killMatchingProcessesStartedBefore(victimExecutables, cutoff);
        }

        @Override
        public Optional<WindowsUpdateToolkit.ProductVersion> getProductVersion(Path executablePath) throws IOException, InterruptedException {
            return delegate.getProductVersion(executablePath);
        }
    }
}
