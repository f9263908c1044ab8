/*
 * Makes sure only one service process runs by taking an exclusive operating-system lock on a lock
 * file in the config directory. trySingleInstanceLock creates the directory if needed and then
 * hands off to createSingleInstanceLock, which returns null when the directory cannot be made or
 * another process already holds the lock. On success the returned SingleInstanceLock owns both the
 * open stream and the lock, and closing it releases them; Start registers that close as a shutdown
 * hook.
 */
package com.jalvelio.agentservice;

import com.jalvelio.common.config.ConfigPath;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SingleInstanceUtil {
    private static final String SERVICE_LOCK_FILE = "service.lock";
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleInstanceUtil.class);

    /**
     * Returns null when the directory is missing and cannot be created; an IOException from
     * opening the lock file is passed to the caller.
     */
    static SingleInstanceLock trySingleInstanceLock(ConfigPath configPath) throws IOException {
        File configDir = configPath.get().toFile();
        File lockFile = new File(configDir, SERVICE_LOCK_FILE);

        // The directory has to exist before the FileOutputStream opens the file inside it, or
        // opening fails.
        if (!configDir.isDirectory()) {
            if (!configDir.mkdirs()) {
                LOGGER.error("Could not create config directory, aborting...");
                return null;
            }
        }

        return createSingleInstanceLock(lockFile);
    }

    private static SingleInstanceLock createSingleInstanceLock(File lockFile) throws IOException {
        // Opening the stream creates or truncates the file. The lock lives on this stream's
        // channel, so the stream must stay open for as long as the lock is held.
        FileOutputStream stream = new FileOutputStream(lockFile);
        try {
            // tryLock does not block: it returns null right away when another process holds an
            // overlapping lock.
            FileLock lock = stream.getChannel().tryLock();
            if (lock == null) {
                LOGGER.error("Service already running, exiting...");
                return null;
            }

            lockFile.deleteOnExit();
            SingleInstanceLock result = new SingleInstanceLock(stream, lock);
            // Nulling the local hands the stream to the result, so the finally block does not
            // close it. On the null-lock path or an exception, the finally block closes the
            // stream.
            stream = null;
            return result;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Handle for a held single-instance lock; it owns the stream the lock was taken through.
     */
    static class SingleInstanceLock implements AutoCloseable {
        private final Closeable stream;
        private final FileLock lock;

        SingleInstanceLock(Closeable stream, FileLock lock) {
            this.stream = stream;
            this.lock = lock;
        }

        @Override
        public void close() {
            // The inner finally closes the stream even when release throws. An IOException from
            // either step is logged and not rethrown, so a shutdown hook calling this cannot fail.
            try {
                try {
                    lock.release();
                } finally {
                    stream.close();
                }
            } catch (IOException ex) {
                LOGGER.error("Closing single instance lock", ex);
            } 
        }
    }
}
