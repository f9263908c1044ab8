/*
 * Bundle model for the brand bundle, which unpacks every entry with no file names excluded.
 */
package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.util.Collections;

public class BrandModel extends AbstractBundleModel {

    public BrandModel(File file, Logger logger) {
        super(BundleId.BRAND, file, logger, Collections.<String>emptyList());
    }
}
