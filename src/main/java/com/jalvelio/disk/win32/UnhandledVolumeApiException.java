package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import java.io.IOException;

/**
 * A volume API call failed with an error the caller has no handling for.
 */
public class UnhandledVolumeApiException extends IOException {
    private final int errorCode;

    UnhandledVolumeApiException(StringResource strRes, String function, int errorCode) {
        super(function + ": " + Win32Errors.interpretIoError(strRes, errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
