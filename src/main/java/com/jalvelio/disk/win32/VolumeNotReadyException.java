package com.jalvelio.disk.win32;

import java.io.IOException;

/**
 * The volume is not ready, e.g. a card reader without a card (ERROR_NOT_READY).
 */
public class VolumeNotReadyException extends IOException {
    public VolumeNotReadyException() {
        super("The volume is not ready");
    }
}
