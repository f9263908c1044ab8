package com.jalvelio.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A batch of files handed between the selection tree and its users.
 */
public class FileSet extends ArrayList<File> {
    private static final long serialVersionUID = 1L;

    public FileSet(Collection<? extends File> files) {
        super(files);
    }
}
