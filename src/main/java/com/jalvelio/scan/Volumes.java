package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over lists of volumes.
 */
public final class Volumes {
    private Volumes() {
    }

    /**
     * The mount points of the local (not network) volumes that are drive letters, e.g. "C:" and
     * "D:", in volume order.
     */
    public static List<TreePath> getLocalDriveLetters(Iterable<Volume> volumes) {
        List<TreePath> driveLetters = new ArrayList<>();
        for (Volume volume : volumes) {
            boolean network = false;
            for (Device device : volume.getDevices()) {
                network |= NetworkDevice.isNetworkDevice(device);
            }
            if (network) {
                continue;
            }
            for (TreePath mountPoint : volume.getMountPoints()) {
                if (mountPoint.getElementCount() == 1 && DriveLetter.pathRepresentsDriveLetter(mountPoint.getName())
                        && !driveLetters.contains(mountPoint)) {
                    driveLetters.add(mountPoint);
                }
            }
        }
        return driveLetters;
    }
}
