/*
 * Lets a caller write a file's content through a callback while the real target stays untouched
 * until the content is complete. The content goes to a temporary file in the target's directory,
 * which then replaces the target. Any failure removes the temporary file and passes the failure
 * on.
 */
package com.jalvelio.backup5.updater.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file through a temporary file beside it, which then replaces the target, so a write
 * that fails leaves the target as it was.
 */
public class FileTemplate
{
    /**
     * Writes the content of the file.
     */
    @FunctionalInterface
    public interface OutputStreamCallback
    {
        void write(OutputStream outputStream) throws Exception;
    }

    private final Logger logger;

    public FileTemplate(final Logger logger)
    {
        this.logger = logger;
    }

    public void writeObject(final File target, final OutputStreamCallback callback) throws Exception
    {
        // The temporary file sits in the same directory as the target, so the later move stays on
        // one file system, where an atomic move can work.
        final File temporaryFile = File.createTempFile(target.getName() + ".", ".tmp", target.getAbsoluteFile().getParentFile());
        try
        {
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temporaryFile.toPath())))
            {
                // The try-with-resources closes and flushes the stream before the move, so the
                // moved file is complete.
                callback.write(out);
            }
            try
            {
                Files.move(temporaryFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException ex)
            {
                // On a file system without atomic moves the target is still replaced, but a reader
                // may briefly see it missing or partly replaced.
                Files.move(temporaryFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Exception ex)
        {
            // Any failure, from the callback or from either move, removes the temporary file. A
            // failed delete is only logged, so the caller still gets the original exception.
            try
            {
                Files.deleteIfExists(temporaryFile.toPath());
            }
            catch (IOException deleteEx)
            {
                logger.warn("Could not delete temporary file " + temporaryFile, deleteEx);
            }
            throw ex;
        }
    }
}
