package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

/**
 * Finds the files of a volume that other processes hold open.
 */
public interface OpenFileHandles {
    OpenFileCheck getOpenFileCheck(Volume volume);

    interface OpenFileCheck {
        boolean isOpen(TreePath path);
    }
}
