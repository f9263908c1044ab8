/*
 * Creates the input for one mount point; NetworkVolume builds a factory for each call through
 * MountInputService.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.MountInput;

public interface MountInputFactory {

    MountInput createMountInput(final TreePath mountPoint);

}
