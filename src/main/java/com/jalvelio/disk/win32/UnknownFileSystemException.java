package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import java.io.IOException;

/**
 * The volume has no file system Windows recognises (ERROR_UNRECOGNIZED_VOLUME).
 */
public class UnknownFileSystemException extends IOException {
    public UnknownFileSystemException(StringResource strRes) {
        super(strRes.getString("unknown.file.system"));
    }
}
