/*
 * Creates the output for one mount point; NetworkVolume.getMountOutput delegates to it directly.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.MountOutput;

public interface MountOutputFactory {

    MountOutput createMountOutput(final TreePath mountPoint);

}
