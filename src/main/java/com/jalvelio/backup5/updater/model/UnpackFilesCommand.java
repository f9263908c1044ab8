/*
 * Selects entries by exact name from a fixed set and places each under the target directory with
 * its full entry path kept, so "bin/run.sh" goes to target/bin/run.sh.
 */
package com.jalvelio.backup5.updater.model;

import java.io.File;
import java.util.Set;

public class UnpackFilesCommand implements UnpackCommand {

    private final Set<String> paths;
    private final File target;

    public UnpackFilesCommand(Set<String> paths, File target) {
        this.paths = paths;
        this.target = target;
    }

    @Override
    public boolean appliesTo(String name) {
        return paths.contains(name);
    }

    @Override
    public File getTargetFile(String name) {
        return new File(target, name);
    }
}
