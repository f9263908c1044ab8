/*
 * Adapts the default rules to "NAME:" volumes, matched by pattern and written upper case; share
 * detection stays the inherited "//" check.
 */
package com.jalvelio.util.os;

import java.util.regex.Pattern;

/**
 * NetWare: volumes are named "SYS:" and written in upper case.
 */
public class NetwareUtils extends DefaultOSUtils {
    /**
     * "SYS:" and "sys:/" match; "SYS:PUBLIC" does not, since only one optional slash may follow
     * the colon.
     */
    private static final Pattern VOLUME = Pattern.compile("[^:/\\\\]+:[\\\\/]?");

    @Override
    public boolean isVolume(String path) {
        return path != null && VOLUME.matcher(path).matches();
    }

    @Override
    public boolean isBackupDrive(String path) {
        return isVolume(path);
    }

    @Override
    public String normalizeVolumeName(String volume) {
        if (volume == null || volume.isEmpty()) {
            return volume;
        }
        int colon = volume.indexOf(':');
        // "sys:/" gives "SYS:" and "vol1" gives "VOL1:"; null and empty come back unchanged.
        return (colon < 0 ? volume : volume.substring(0, colon)).toUpperCase() + ":";
    }
}
