package com.jalvelio.scan;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An item whose data was archived and replaced by a stub that refers to the stored copy.
 */
public interface Stub {
    /**
     * Checks that the stub belongs to the account and refers to the base given in baseThumbprint;
     * puts the stub's own base thumbprint there.
     */
    void verifyAndCaptureBaseThumbprint(UUID accountId, AtomicReference<Thumbprint> baseThumbprint) throws IOException;

    Thumbprint getThumbprint();

    /**
     * Adjusts the item's extra data before it is written to the backup.
     */
    ExtraMap prepareForBackup(ExtraMap extraMap);
}
