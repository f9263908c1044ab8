/*
 * Applies a delete list to the local machine. deleteFromList parses the list, then, for each
 * location whose platform fits the running OS, resolves a base directory, builds one glob matcher
 * from the location's patterns and walks the base with a DeleteVisitor. Paths that the visitors
 * could only rename are gathered across all locations and all calls on this instance, and
 * getFilesRenamedForLaterDeletion hands them to the caller for later removal.
 */
package com.jalvelio.backup5.updater.deleter;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.deleter.model.DeleteList;
import com.jalvelio.backup5.updater.deleter.model.Location;
import com.jalvelio.backup5.updater.deleter.model.LocationPlatform;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.talrotro.shared.util.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Deleter
{
    private final AppLocations appLocations;
    private final Os os;
    private final FileSystemOps fsOps;
    private final Logger log;

    /**
     * Starts as the immutable empty list; delete replaces it with a fresh list each time instead
     * of adding to it in place.
     */
    private List<Path> filesRenamedForLaterDeletion = Collections.emptyList();

    public Deleter(AppLocations appLocations, Os os, FileSystemOps fsOps, Logger log)
    {
        this.appLocations = appLocations;
        this.os = os;
        this.fsOps = fsOps;
        this.log = log;
    }

    public void deleteFromList(Reader list) throws IOException, JsonParseException
    {
        delete(DeleteListParser.parse(list));
    }

    private void delete(DeleteList deleteList)
    {
        for (Location loc : deleteList.getLocations())
        {
            if (platformMatches(loc.getPlatform()))
            {
                Path base = getBaseDir(loc);
                PathMatcher matcher = createMatcher(loc);

                try
                {
                    DeleteVisitor visitor = new DeleteVisitor(base, matcher, fsOps, loc.getName(), log);
                    fsOps.walkFileTree(base, visitor);
                    // Keep renamed files from every location, not just the last one
                    List<Path> renamed = new ArrayList<>(filesRenamedForLaterDeletion);
                    renamed.addAll(visitor.getFilesRenamedForLaterDeletion());
                    filesRenamedForLaterDeletion = renamed;
                }
                catch (IOException ex)
                {
                    // A walk that throws skips the merge above, so renames made during that walk
                    // are not added; the remaining locations are still processed.
                    log.warn("Error deleting files from " + base, ex);
                }
            }
        }
    }

    private Path getBaseDir(Location loc)
    {
        switch (loc.getName())
        {
            case ABSOLUTE:
                // Only an ABSOLUTE location takes its directory from the list's base string;
                // Location.Builder guarantees base is set for it and absent for every other name.
                return FileSystems.getDefault().getPath(loc.getBase());
            case INSTALL:
                return appLocations.getInstallDir().toPath();
            case CONFIG:
                return appLocations.getConfigDir().toPath();
            case LOG:
                return appLocations.getLogDir().toPath();
            case DATA:
                return appLocations.getSharedProgramDataDir().toPath();
            default:
                throw new AssertionError("Unimplemented location " + loc.getName());
        }
    }

    private BulkPathMatcher createMatcher(Location loc)
    {
        // Combine multiple patterns into a single matcher
        BulkPathMatcher matcher = new BulkPathMatcher();
        FileSystem fs = FileSystems.getDefault();
        loc.getPatterns().forEach(p -> matcher.add(fs.getPathMatcher("glob:" + p)));

        return matcher;
    }

    private boolean platformMatches(LocationPlatform platform)
    {
        switch (platform)
        {
            case ALL:
                return true;
            case LINUX:
                return os == Os.LINUX;
            case WINDOWS:
                return os == Os.WINDOWS;
            default:
                throw new AssertionError("Unimplemented platform " + platform);
        }
    }

    public List<Path> getFilesRenamedForLaterDeletion()
    {
        return filesRenamedForLaterDeletion;
    }
}
