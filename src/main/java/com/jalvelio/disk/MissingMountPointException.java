/*
 * IOException for a mount point that is unavailable. Its message comes from the string resource
 * key "offline", and the affected path is kept separately so callers can show it through getPath.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;

import java.io.IOException;

public class MissingMountPointException extends IOException {

    private final String path;

    public MissingMountPointException(final StringResource strRes, final String path) {
        super(strRes.getString("offline"));
        this.path = path;
    }

    public String getPath() {
        return path;
    }
    
}
