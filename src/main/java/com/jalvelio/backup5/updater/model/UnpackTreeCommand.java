/*
 * Selects entries that start with a name prefix and maps them into the target directory with the
 * prefix stripped, so prefix "lib/" turns "lib/a.jar" into target/a.jar.
 */
package com.jalvelio.backup5.updater.model;

import java.io.File;
import java.nio.file.Path;

public class UnpackTreeCommand implements UnpackCommand {

    private final String prefix;
    private final File target;

    public UnpackTreeCommand(String prefix, File target) {
        this.prefix = prefix;
        this.target = target;
    }

    @Override
    public boolean appliesTo(String name) {
        // An entry whose stripped path normalises to somewhere outside the target is rejected. For
        // example, "lib/../../x" with prefix "lib/" resolves to two levels above the target, so
        // ".." segments cannot place files beyond it.
        return name.startsWith(prefix) && isInsideTarget(getTargetFile(name));
    }

    private boolean isInsideTarget(File file) {
        Path base = target.getAbsoluteFile().toPath().normalize();
        return file.getAbsoluteFile().toPath().normalize().startsWith(base);
    }

    @Override
    public File getTargetFile(String name) {
        return new File(target.getAbsolutePath() + File.separatorChar + name.substring(prefix.length()));
    }
}
