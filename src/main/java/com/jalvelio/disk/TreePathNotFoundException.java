/*
 * FileNotFoundException for a path that could not be found. The message is the path joined either
 * with the platform separator or with a caller's joiner, such as the current joiner that
 * EmptyTreeEntrySystem.locate passes.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileNotFoundException;

public class TreePathNotFoundException extends FileNotFoundException {

    public TreePathNotFoundException(final TreePath path) {
        super(path.getFullPath(File.separator));
    }

    public TreePathNotFoundException(final TreePath path, final Joiner joiner) {
        super(path.getFullPath(joiner));
    }
}
