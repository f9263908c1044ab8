/*
 * FileNotFoundException for a node path that could not be found; the message is the path joined
 * with the platform separator.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;

import java.io.File;
import java.io.FileNotFoundException;

public class NodePathNotFoundException extends FileNotFoundException {

    public NodePathNotFoundException(TreePath path) {
        super(path.getFullPath(File.separator));
    }

}
