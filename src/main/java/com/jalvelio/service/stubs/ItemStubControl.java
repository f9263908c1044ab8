package com.jalvelio.service.stubs;

import com.jalvelio.common.Thumbprint;

import java.io.IOException;
import java.util.UUID;

/**
 * Replaces a file's data by a stub that names the archived content, where the platform can.
 */
public interface ItemStubControl {
    /**
     * @return the number of bytes freed on the volume
     */
    long stub(String physicalPath, UUID hydrationId, long lastModified, Thumbprint thumbprint) throws IOException;
}
