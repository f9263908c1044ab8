/*
 * FileNotFoundException for an item path that could not be found; the message is the path joined
 * with the platform separator.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;

import java.io.File;
import java.io.FileNotFoundException;

public class ItemPathNotFoundException extends FileNotFoundException {

    public ItemPathNotFoundException(TreePath path) {
        super(path.getFullPath(File.separator));
    }

}
