package com.jalvelio.vss;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

/**
 * close is redeclared without a checked exception, so try-with-resources needs no catch.
 */
public interface VssBackupSet extends VssSet, AutoCloseable {
    UUID getId();

    Iterable<VssWriterComponentId> getExplicitlyIncludedComponents();

    /**
     * Returns the name of the snapshot volume.
     * @throws IOException
     */
    String getVolumeNameForPath(String path) throws IOException;

    /**
     * Check this before addVolume; an implementation may throw for unsupported volumes.
     */
    boolean isVolumeSupported(String volumeName);

    /**
     * Creates a snapshot for the given volume.
     * @param volumeName e.g. \\?\Volume{53e1e289-48bf-4bb0-bf78-41b45b77fc0c}\
     */
    VssSnapshot addVolume(String volumeName);

    /**
     * Sets the "backup succeeded" status of the given component.
     */
    void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded);

    Optional<String> saveAsXML();

    void close();
}
