/*
 * Bundle model for the converter bundle, which unpacks every entry with no file names excluded.
 */
package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.util.Collections;

public class ConverterModel extends AbstractBundleModel {

    public ConverterModel(File file, Logger logger) {
        super(BundleId.CONVERTER, file, logger, Collections.<String>emptyList());
    }
}
