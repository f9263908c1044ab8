/*
 * Tree entry system that holds nothing and says so through isEmpty. Every locate fails with
 * TreePathNotFoundException, whose message is the path built with the current joiner. traverse
 * hands back the shared EmptyContainerInput.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

public class EmptyTreeEntrySystem implements TreeEntrySystem {

    private Joiner pathJoiner;

    public EmptyTreeEntrySystem() {
        this.pathJoiner = Joiner.on(File.separator);
    }

    @Override
    public Joiner getPathJoiner() {
        return pathJoiner;
    }

    @Override
    public void setPathJoiner(final Joiner pathJoiner) {
        this.pathJoiner = pathJoiner;
    }
    
    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public ScanEntry locate(final TreePath path) throws IOException {
        // The message uses this system's current joiner, so a joiner changed through setPathJoiner
        // also changes how the missing path is reported.
        throw new TreePathNotFoundException(path, pathJoiner);
    }

    @Override
    public ContainerInput traverse(ScanContainerEntry container) throws IOException {
        return EmptyContainerInput.INSTANCE;
    }

}
