/*
 * Walks the a5jre tree under the install directory and sets rwxr-xr-x on each file named
 * jspawnhelper, matched without regard to case. perform logs a warning and returns if a5jre is
 * missing. The anonymous visitor continues past every directory and past every entry it cannot
 * read, so one unreadable entry does not stop the search. An exception from the walk or from
 * setting permissions ends the walk and is logged rather than thrown.
 */
package com.jalvelio.backup5.updater.osx;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.activity.AbstractUpdaterActivity;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public class UpdateOsxPermissionsActivity extends AbstractUpdaterActivity
{
    /**
     * Owner gets read, write and execute; group and others get read and execute.
     */
    private static final Set<PosixFilePermission> PERMISSIONS = PosixFilePermissions
            .fromString("rwxr-xr-x");

    private static final String EXECUTABLE_NAME = "jspawnhelper";

    private final AppLocations locations;

    public UpdateOsxPermissionsActivity(final AppLocations locations, final Logger logger)
    {
        super(logger);
        this.locations = locations;
    }

    @Override
    public void perform()
    {
        try
        {
            final Path a5JrePath = locations.getInstallDir().toPath().resolve("a5jre");
            if (!Files.exists(a5JrePath))
            {
                logger.warn("Could not find 'a5jre'");
                return;
            }

            logger.info("locating " + EXECUTABLE_NAME);

            Files.walkFileTree(a5JrePath, new FileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(
                          final Path dir,
                          final BasicFileAttributes attrs)
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(
                          final Path file,
                          final BasicFileAttributes attrs)
                throws IOException
                {
                    final Path fileName = file.getFileName();
                    // getFileName is null only for a root path, so it is checked before comparing.
                    // The comparison ignores case, so a file named JSPAWNHELPER is also updated.
                    if (fileName != null && fileName.toString().equalsIgnoreCase(EXECUTABLE_NAME))
                    {
                        logger.info("Found '" + EXECUTABLE_NAME + "' at: " + file.toAbsolutePath());
                        // Needs a POSIX file system. Elsewhere this throws
                        // UnsupportedOperationException, which ends the walk and reaches the outer
                        // catch.
                        Files.setPosixFilePermissions(file, PERMISSIONS);
                        logger.info("Permissions updated");
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(
                          final Path file,
                          final IOException exc)
                {
                    // An entry that cannot be read is skipped instead of ending the walk with its
                    // IOException.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(
                          final Path dir,
                          final IOException exc)
                {
                    // An error while listing this directory is ignored, and the walk carries on.
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (Exception e)
        {
            logger.error("Could not update permissions", e);
        }
    }
}
