package com.jalvelio.util.file;

import java.io.File;

/**
 * Called for each file of a walk or copy.
 */
public interface FileIterationCallback {
    /**
     * @return false to stop the walk
     */
    boolean handleFile(File file);
}
