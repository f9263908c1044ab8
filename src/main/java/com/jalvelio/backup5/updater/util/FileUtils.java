/*
 * Recursively deletes a directory tree. A visitor removes each file, then removes each directory
 * after its contents. The first entry that cannot be deleted is logged and stops the walk.
 * deleteDirectory then reports false, because the root, which is deleted last, still exists.
 */
package com.jalvelio.backup5.updater.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class FileUtils
{
    /**
     * Delete the given directory and all its contents, including any sub-directories, recursively.
     *
     * @param pathToBeDeleted the directory to be deleted
     *
     * @param logger display any errors
     *
     * @return returns true if the given pathToBeDeleted was successfully deleted, otherwise false
     */
    public static boolean deleteDirectory(final Path pathToBeDeleted,
            final Logger logger)
    {
        // A missing path counts as already deleted.
        if (!Files.exists(pathToBeDeleted))
        {
            return true;
        }

        try
        {
            // By default the walk does not follow symbolic links, so a link inside the tree is
            // deleted itself, not its target.
            Files.walkFileTree(pathToBeDeleted, new DeleteFileVisitor(logger));
        }
        catch (IOException e)
        {
            // Reached when the walk itself fails, for example on an entry that cannot be read,
            // because SimpleFileVisitor rethrows from visitFileFailed.
            logger.error(String.format("'%s' dir could not be deleted (%s)",
                        pathToBeDeleted.toString(), e.getMessage()));
            return false;
        }
        // Also covers the TERMINATE case, where the walk returns normally but only part of the
        // tree was removed.
        return !Files.exists(pathToBeDeleted);
    }

    private static class DeleteFileVisitor extends SimpleFileVisitor<Path>
    {
        private final Logger LOGGER;

        DeleteFileVisitor(final Logger LOGGER)
        {
            this.LOGGER = LOGGER;
        }

        @Override
        public FileVisitResult visitFile(final Path path,
                final BasicFileAttributes attributes)
        {
            return delete(path);
        }

        @Override
        public FileVisitResult postVisitDirectory(final Path path,
                final IOException exc)
        {
            // Runs after the directory's entries have been visited, so the directory is empty if
            // their deletes succeeded. A listing error in exc is ignored, and the delete is tried
            // anyway.
            return delete(path);
        }

        private FileVisitResult delete(final Path path)
        {
            try
            {
                Files.delete(path);
            }
            catch (IOException e)
            {
                LOGGER.error(String.format("'%s' could not be deleted (%s)",
                            path.toAbsolutePath(), e.getMessage()));
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }
    }
}
