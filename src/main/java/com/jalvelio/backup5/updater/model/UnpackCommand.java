/*
 * Chooses which bundle entries to extract and maps each chosen entry name to its destination file.
 */
package com.jalvelio.backup5.updater.model;

import java.io.File;

public interface UnpackCommand {

    boolean appliesTo(String name);

    File getTargetFile(String name);
}
