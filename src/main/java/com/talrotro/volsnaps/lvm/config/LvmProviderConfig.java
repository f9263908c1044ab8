package com.talrotro.volsnaps.lvm.config;

import com.talrotro.volsnap.spi.ProviderConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Resolved LVM provider settings, in which every value is present.
 */
public interface LvmProviderConfig extends ProviderConfig {

    int getDefaultSnapshotSizePercent();
    Path getSnapshotMountRoot();
    Map<String, ? extends VolumeConfig> getVolumeConfig();

    /**
     * Empty when the volume has no entry of its own.
     */
    default Optional<? extends VolumeConfig> getVolumeConfig(String volumeName) {
        return Optional.ofNullable(getVolumeConfig().get(volumeName));
    }

    interface VolumeConfig {
        /**
         * @return A percentage value representing the amount of total space of this volume to use for snapshots.
         */
        OptionalInt getSnapshotSizePercent();
    }
}
