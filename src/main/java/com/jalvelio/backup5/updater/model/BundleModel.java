package com.jalvelio.backup5.updater.model;

import java.io.File;
import java.io.IOException;

/**
 * Data model for an update bundle.
 */
public interface BundleModel {

    /**
     * Identifies which kind of bundle this model holds.
     */
    BundleId getId();

    File getFile();

    void unpack(UnpackCommand... commands) throws IOException;
}
