package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.util.Collections;

public class UpdaterModel extends AbstractBundleModel {

    public UpdaterModel(File file, Logger logger) {
        super(BundleId.UPDATER, file, logger, Collections.<String>emptyList());
    }
}
