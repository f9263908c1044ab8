/*
 * Bundle model for a bundle of unrecognised kind, which unpacks every entry with no file names
 * excluded.
 */
package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.util.Collections;

public class UnknownModel extends AbstractBundleModel {

    public UnknownModel(File file, Logger logger) {
        super(BundleId.UNKNOWN, file, logger, Collections.<String>emptyList());
    }
}
