package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.vss.VssBackupSet;
import com.google.common.base.Joiner;
import com.sun.jna.platform.win32.W32Errors;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the VSS wrappers: HRESULT checks, BSTR results and volume queries.
 */
final class VssFunctions {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssFunctions.class);

    private VssFunctions() {
    }

    /**
     * Throws the VSS error for a failed call; key names the call in the string resources.
     */
    static void check(StringResource strRes, String key, int hr) {
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString(key), hr);
        }
    }

    /**
     * Checks hr and returns the BSTR as a String; the BSTR is released on both paths.
     */
    static String toString(StringResource strRes, Win32Services win32, String key, int hr, long bstr) {
        try {
            check(strRes, key, hr);
            return win32.bstrToString(bstr);
        } finally {
            win32.releaseBstr(bstr);
        }
    }

    /**
     * Files of a volume can be matched against earlier backups only when the volume is read
     * through a shadow copy, that is when VSS supports the volume the mount point lies on.
     */
    static boolean isDeduplicationSupported(TreePath mountPoint, VssBackupSet backupSet, StringResource strRes) {
        try {
            return backupSet.isVolumeSupported(backupSet.getVolumeNameForPath(mountPoint.getFullPath(Joiner.on(File.separatorChar))));
        } catch (IOException ex) {
            LOGGER.debug(strRes.format("could.not.determine.volume.name.for.path.0", mountPoint.getDisplayPath(File.separator)), ex);
            return false;
        }
    }
}
