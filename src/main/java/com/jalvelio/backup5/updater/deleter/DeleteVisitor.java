/*
 * Walks one base directory and deletes every file or directory whose path, taken relative to that
 * base, satisfies the given matcher. Deletion goes through shred, which first falls back to timed
 * retries for .exe, .dll and .jar files and then to renaming the entry to a numbered
 * ".delete.deferred" name beside it. Renamed paths accumulate in a list that the caller reads
 * after the walk. Directories are handled in postVisitDirectory, after their children, so a
 * matched directory can only be removed once its contents were themselves matched and deleted.
 */
package com.jalvelio.backup5.updater.deleter;

import com.jalvelio.backup5.updater.deleter.model.LocationName;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

class DeleteVisitor implements FileVisitor<Path>
{
    private enum EntityType
    {
        FILE, DIRECTORY
    }

    private final java.nio.file.Path base;
    private final PathMatcher matcher;
    private final FileSystemOps fsOps;
    private final LocationName locationName;
    private final Logger log;

    private List<Path> filesRenamedForLaterDeletion = new ArrayList<>();

    DeleteVisitor(Path base, PathMatcher matcher, FileSystemOps fsOps, LocationName locationName, Logger log)
    {
        this.base = base;
        this.matcher = matcher;
        this.fsOps = fsOps;
        this.locationName = locationName;
        this.log = log;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
    {
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
    {
        // Patterns are written relative to the location base, so base/lib/old.jar is tested as
        // lib/old.jar.
        Path rel = base.relativize(file);

        if (matcher.matches(rel))
        {
            shred(file, EntityType.FILE);
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
    {
        Path rel = base.relativize(file);

        if (matcher.matches(rel))
        {
            // Unreadable entries that would not have been deleted anyway are skipped without a
            // warning.
            log.warn("Error processing file " + file, exc);
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
    {
        Path rel = base.relativize(dir);

        if (matcher.matches(rel))
        {
            // A matched directory whose contents were not all matched still holds files here, so
            // shred logs a non-empty error instead of deleting it.
            shred(dir, EntityType.DIRECTORY);
        }

        if (exc != null)
        {
            log.warn("Error listing directory " + dir + " while processing delete list", exc);
        }

        return FileVisitResult.CONTINUE;
    }

    private void shred(Path path, EntityType entityType)
    {
        try
        {
            fsOps.delete(path);
            log.info(String.format("Deleted %s %s %s", locationName.toString().toLowerCase(), entityType.toString().toLowerCase(), path));
        }
        catch (DirectoryNotEmptyException ex)
        {
            // DirectoryNotEmptyException is a subclass of IOException, so this catch has to come
            // before the general one; a non-empty directory is neither retried nor renamed.
            log.error(String.format("Could not delete non-empty %s %s %s", locationName.toString().toLowerCase(), entityType.toString().toLowerCase(), path));
        }
        catch (IOException ex)
        {
            // Only files with an executable-like name get the timed retries; if those fail, and
            // for any other entry, a rename is tried before giving up with an error.
            if ((entityType == EntityType.FILE) && isNominallyExecutable(path) && waitAndRetryDeletion(path))
            {
                return;
            }

            if (attemptRename(path, entityType))
            {
                return;
            }

            log.error(String.format("Could not delete %s %s %s", locationName.toString().toLowerCase(), entityType.toString().toLowerCase(), path), ex);
        }
    }

    private boolean attemptRename(Path path, EntityType entityType)
    {
        Path renameTargetPath = getRenameTarget(path);

        if (null != renameTargetPath)
        {
            try
            {
                fsOps.move(path, renameTargetPath, StandardCopyOption.ATOMIC_MOVE);
                // The new name is recorded only after the move succeeded, so the list holds just
                // paths that now exist under their deferred names.
                filesRenamedForLaterDeletion.add(renameTargetPath);
                log.info(String.format("%s %s %s renamed to %s for deferred deletion after service restart", locationName.toString().toLowerCase(), entityType.toString().toLowerCase(), path, renameTargetPath));
            }
            catch (IOException e)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    private boolean waitAndRetryDeletion(Path path)
    {
        // Delays double from 2 s: sleep 2 s and retry, then 4 s, then 8 s; after the third failure
        // the delay becomes 16 s and the loop ends, giving at most three retries and 14 s of
        // waiting. An interrupt during a sleep abandons retrying.
        long delayMs = 2000; // 2 s

        while (delayMs <= 8000) // 8 s
        {
            try
            {
                Thread.sleep(delayMs);
            }
            catch (InterruptedException ex)
            {
                return false;
            }

            // Retry deletion; on failure, double the delay and try again.
            try
            {
                fsOps.delete(path);
                return true;
            }
            catch (IOException ex)
            {
                delayMs *= 2;
            }
        }

        return false;
    }

    private Path getRenameTarget(Path path)
    {
        // For app.exe the candidates are app.exe.delete.deferred.0 through
        // app.exe.delete.deferred.9 in the same directory.
        final String pattern = path.getFileName().toString() + ".delete.deferred.%d";

        // Try up to 10 target names, clearing any existing file at each; null if none can be freed.
        for (int i = 0; i < 10; i++)
        {
            Path newPath = path.getParent().resolve(String.format(pattern, i));

            try
            {
                // A leftover from an earlier deferred deletion is removed so the move can use this
                // name; if it cannot be removed, the next index is tried.
                fsOps.deleteIfExists(newPath);
                return newPath;
            }
            catch (IOException ex)
            {
                // Ignore, try again
            }
        }

        return null;
    }

    private boolean isNominallyExecutable(Path path)
    {
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".exe") || name.endsWith(".dll") || name.endsWith(".jar");
    }

    List<Path> getFilesRenamedForLaterDeletion()
    {
        return filesRenamedForLaterDeletion;
    }
}
