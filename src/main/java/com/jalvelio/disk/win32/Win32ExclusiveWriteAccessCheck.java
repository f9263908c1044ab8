/*
 * Tests whether a file can be opened for writing with share mode 0, which succeeds only when no
 * other handle has the file open. The handle is closed immediately afterwards. Any exception from
 * the open counts as no exclusive access and is logged at debug level.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32ExclusiveWriteAccessCheck implements ExclusiveWriteAccessCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32ExclusiveWriteAccessCheck.class);

    private final Win32DiskApi diskApi;
    private final int flagsAndAttributes = 36700160;

    Win32ExclusiveWriteAccessCheck(Win32DiskApi diskApi) {
        this.diskApi = diskApi;
    }

    @Override
    public boolean check(TreePath treePath) {
        // The tree path is joined with the platform separator, which is a backslash on Windows.
        final String fullPath = treePath.getFullPath(File.separator);
        // A share mode of 0 denies all sharing, so the open fails if another handle already has
        // the file open.
        int shareMode = 0;
        int desiredAccess = Win32Constants.GENERIC_WRITE;
        try (SafeFileHandle ignored = diskApi.createFile(fullPath,
                desiredAccess,
                shareMode,
                Win32Constants.OPEN_EXISTING,
                flagsAndAttributes)) {
            return true;
        } catch (Exception e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not get exclusive write access to file '{}' ({})", fullPath, e.getMessage());
            }
            return false;
        }
    }
}
