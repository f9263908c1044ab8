package com.jalvelio.service.locations;

import com.jalvelio.common.locations.LocationType;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * A move of the service's folders to new locations, as requested by the user.
 */
public interface MoveLocationsModel {

    /**
     * Saves the new locations in the settings.
     */
    void persistLocations() throws IOException;

    List<Location> getLocations();

    /**
     * One folder to move, and which of its contents go along.
     */
    interface Location {

        LocationType getLocationType();

        Path source();

        Path destination();

        /**
         * Whether the folder's contents are to be moved, or only the setting changed.
         */
        boolean isMoveToDestinationRequested();

        boolean includeDirectory(Path directory, BasicFileAttributes attributes);

        boolean includeFile(Path path, BasicFileAttributes attributes);

        /**
         * Before the move, such as connecting network folders; a local folder needs nothing.
         */
        default void performPreMoveActions() {
        }

        /**
         * After the move, such as disconnecting network folders; a local folder needs nothing.
         */
        default void performPostMoveActions() {
        }
    }
}
