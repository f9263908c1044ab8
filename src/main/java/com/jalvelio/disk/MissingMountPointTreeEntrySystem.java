/*
 * Tree entry system for a mount point that cannot be reached. It reports itself as non-empty, yet
 * every locate and traverse throws MissingMountPointException carrying the requested path joined
 * with the current joiner. Callers therefore see the mount as offline, not as an empty tree.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

public class MissingMountPointTreeEntrySystem implements TreeEntrySystem {

    private final StringResource strRes;
    
    private Joiner pathJoiner;

    public MissingMountPointTreeEntrySystem(final StringResource strRes) {
        this.strRes = strRes;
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
        // Returns false so the unavailable mount is not treated like an empty one; any actual
        // access still fails below.
        return false;
    }

    @Override
    public ScanEntry locate(final TreePath path) throws IOException {
        throw new MissingMountPointException(strRes, path.getFullPath(pathJoiner));
    }

    @Override
    public ContainerInput traverse(final ScanContainerEntry container) throws IOException {
        // The path reported is the container's tree path, not its physical path.
        throw new MissingMountPointException(strRes, container.getPath().getFullPath(pathJoiner));
    }


}
