/*
 * Describes LVM provider settings where each value may be absent, wrapped in Optional or
 * OptionalInt, so callers can tell unset values from set ones.
 */
package com.talrotro.volsnaps.lvm.config;

import com.talrotro.volsnap.spi.ProviderOptionalConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

public interface LvmProviderOptionalConfig extends ProviderOptionalConfig {

    OptionalInt getDefaultSnapshotSizePercent();

    Optional<Path> getSnapshotMountRoot();

    Optional<Map<String, ? extends VolumeConfig>> getVolumeConfig();

    default Optional<? extends VolumeConfig> getVolumeConfig(String volumeName) {
        Optional<Map<String, ? extends VolumeConfig>> volumeConfig = getVolumeConfig();
        // The map Optional itself is checked for null. The result is empty when the map is null or
        // absent, or when the name has no entry.
        return volumeConfig != null && volumeConfig.isPresent() ? Optional.ofNullable(volumeConfig.get().get(volumeName)) : Optional.empty();
    }

    interface VolumeConfig {
        /**
         * @return A percentage value representing the amount of total space of this volume to use for snapshots.
         */
        OptionalInt getSnapshotSizePercent();
    }
}
