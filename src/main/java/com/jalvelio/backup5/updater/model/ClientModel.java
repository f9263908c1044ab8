/*
 * Bundle model for the client bundle. On unpack it skips every entry whose file name is
 * a5backup.properties, in whatever directory that entry sits.
 */
package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ClientModel extends AbstractBundleModel {

    private static final List<String> EXCLUDE_FILES = Collections.singletonList("a5backup.properties");

    public ClientModel(File file, Logger logger) {
        super(BundleId.CLIENT, file, logger, EXCLUDE_FILES);
    }
}
