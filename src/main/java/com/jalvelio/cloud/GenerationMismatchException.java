package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

/**
 * The backup generation known here is not the platform's: another machine backed up to the
 * account in between (error codes 39 and 40).
 */
public class GenerationMismatchException extends StoragePlatformException {
    public GenerationMismatchException(int status, int code, StringResource strRes) {
        super(status, code, strRes.getString("backup.generation.mismatch"));
    }
}
