/*
 * Bundle model for the JRE bundle, which unpacks every entry with no file names excluded.
 */
package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.util.Collections;

public class JreModel extends AbstractBundleModel {

    public JreModel(File file, Logger logger) {
        super(BundleId.JRE, file, logger, Collections.<String>emptyList());
    }
}
