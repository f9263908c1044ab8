/*
 * Guards connection.properties in the config directory against outside edits and deletion by
 * keeping an in-memory copy of its bytes and writing that copy back when the file differs or
 * disappears. A scheduled method makes sure one watcher task runs on a single-thread executor. The
 * watcher polls directory events once a second and runs checkData for events on that file.
 * updateConnectionData stops the watcher, writes new properties, takes the result as the new
 * reference copy and restarts the watcher. destroy interrupts the watcher through shutdownNow.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AccountProtectionService implements DisposableBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountProtectionService.class);

    /**
     * One thread means at most one watcher runs at a time, and stopAccountWatch can use a queued
     * empty task as a barrier.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final FileService fileService;

    private final ConfigPath configPath;

    private final StringResource stringResource;

    private final Path connectionPath;

    /**
     * Written under the lock but read by watcherIsRunning from several threads, hence volatile.
     */
    private volatile Future<?> watchFuture;

    /**
     * Empty when the file was missing or unreadable at construction; checkData then does nothing
     * until updateConnectionData sets a copy.
     */
    private volatile Optional<byte[]> connectionData;

    @Autowired
    public AccountProtectionService(final FileService fileService , final ConfigPath configPath, final StringResource stringResource) {
        this.fileService = fileService;
        this.configPath = configPath;
        this.stringResource = stringResource;
        this.connectionPath = Paths.get(configPath.get().toString(), "connection.properties");
        this.connectionData = getConnectionData();
    }

    /**
     * Runs at startup and then every 30 seconds, so a watcher that ended through an exception is
     * resubmitted within 30 seconds. It is synchronized with updateConnectionData, so a restart
     * cannot slip between that method's stop and its write.
     */
    @Scheduled(initialDelay = 0, fixedDelay = 30_000)
    private synchronized void startAccountWatch() {
        if (this.watcherIsRunning()) {
            return;
        }

        this.watchFuture = executorService.submit(() -> {
            try (final WatchService watchService = FileSystems.getDefault().newWatchService()) {
                // WatchService watches directories, so the config directory is registered. Event
                // contexts are file names relative to it, which is why processEvent compares
                // against connectionPath.getFileName().
                final WatchKey watchKey = configPath.get().register(watchService,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE);
                // Catches changes made while no watcher was running, such as between a stop and
                // this restart.
                this.checkData();
                while (true) {
                    // pollEvents does not block, so the sleep below paces the loop at one poll per
                    // second.
                    for (final WatchEvent<?> event : watchKey.pollEvents()) {
                        processEvent(event);
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored) {
                LOGGER.debug("shutting down connection watcher");
            } catch (Exception e) {
                LOGGER.warn(stringResource.getString("could.not.watch.connection.file"), e);
            }
        });
    }

    private void stopAccountWatch() {
        if (!this.watcherIsRunning()) {
            return;
        }
        // Interrupts the watcher thread, which leaves its loop through InterruptedException.
        this.watchFuture.cancel(true);
        try {
            // With a single thread, this empty task runs only once the cancelled watcher has exited.
            executorService.submit(() -> { }).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, since the wait was abandoned.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOGGER.debug("waiting for connection watcher failed", e);
        }
    }

    @Override
    public void destroy() {
        // Interrupts a running watcher and accepts no further tasks, so later scheduled submits
        // are refused.
        executorService.shutdownNow();
    }

    private boolean watcherIsRunning() {
        // False before the first submit, and again after the task is cancelled, fails or finishes.
        return this.watchFuture != null && !this.watchFuture.isDone();
    }

    private void processEvent(WatchEvent<?> event) {
        WatchEvent.Kind<?> kind = event.kind();
        // OVERFLOW events carry no file name, so they are skipped rather than cast and compared.
        if (StandardWatchEventKinds.OVERFLOW == kind) {
            return;
        }
        final Path path = (Path) event.context();
        // Ignores events for other files in the same directory.
        if (!path.equals(connectionPath.getFileName())) {
            return;
        }
        this.checkData();
    }

    private void checkData() {
        // No reference copy means nothing to protect or restore.
        this.connectionData.ifPresent((memoryConnectionData) -> {
            final Optional<byte[]> diskConnectionData = this.getConnectionData();
            if (diskConnectionData.isPresent()) {
                // Matching bytes mean no action. This also ends the cycle started by the restore
                // below, because its own write raises events whose check then finds equal bytes.
                if (Arrays.equals(memoryConnectionData, diskConnectionData.get())) {
                    return;
                }
                LOGGER.warn(stringResource.getString("unauthorised.modification.detected.restoring"));
            } else {
                LOGGER.warn(stringResource.getString("unauthorised.deletion.detected.restoring"));
            }
            // Covers both a changed file and a missing or unreadable one, since getConnectionData
            // returns empty for either.
            this.setConnectionData(memoryConnectionData);
        });
    }

    private void setConnectionData(final byte[] data) {
        try {
            // CREATE_NEW fails if the file exists, so it is deleted first. If something recreates
            // it in between, the write throws and is only logged.
            fileService.deleteIfExists(connectionPath);
            fileService.write(connectionPath, data, new OpenOption[]{StandardOpenOption.CREATE_NEW});
        } catch (IOException e) {
            LOGGER.error(stringResource.getString("could.not.write.connection.file"), e);
        }
    }

    private Optional<byte[]> getConnectionData() {
        try {
            // Returns empty both when the file is absent and when reading fails, so checkData
            // treats an unreadable file like a deleted one.
            return fileService.exists(connectionPath) ?
                    Optional.of(fileService.readAllBytes(this.connectionPath)) : Optional.empty();
        } catch (IOException e) {
            LOGGER.error(stringResource.getString("could.not.read.connection.file"), e);
            return Optional.empty();
        }
    }

    /**
     * The watcher is stopped first so this method's own write is not compared against the old
     * reference copy and reverted. The finally block restarts the watcher even if writing throws,
     * leaving the old copy in place.
     */
    synchronized void updateConnectionData(final Properties connectionProperties) {
        try {
            this.stopAccountWatch();
            this.connectionData = Optional.of(PropertyStore.getConnectionPropertyStore(this.configPath).setProperties(connectionProperties));
        } finally {
            this.startAccountWatch();
        }
    }
}
