package com.talrotro.volsnap.snapshot;

import com.jalvelio.config.NotWindowsCondition;
import com.talrotro.volsnap.service.VolumeSnapshotFeatureService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * The snapshot set factory of platforms without VSS. The backup calculator scans the selected
 * mount points as they are mounted, so a backup runs without a snapshot whether or not a volume
 * snapshot provider (LVM, JFS2) is available on this machine; this factory tells which is the case.
 */
@Component
@Conditional(NotWindowsCondition.class)
public class MountedVolumeSnapshotSetFactory implements SnapshotSetFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MountedVolumeSnapshotSetFactory.class);

    public MountedVolumeSnapshotSetFactory(VolumeSnapshotFeatureService volumeSnapshotFeatureService) {
        LOGGER.info("Volume snapshot providers available: {}; backups read the mounted volumes",
                volumeSnapshotFeatureService.isSupported());
    }
}
