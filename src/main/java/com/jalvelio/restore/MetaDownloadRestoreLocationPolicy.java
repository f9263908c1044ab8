/*
 * Alternate restore policy that, for META mounts only, drops all but the last element of the mount
 * path, such as 2 elements for a three-element path; other mount types drop none.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;

public class MetaDownloadRestoreLocationPolicy extends AlternateRestoreLocationPolicy {

	public MetaDownloadRestoreLocationPolicy(StorageSystemService storageSystemService, TreePath restorePath) {
		super(storageSystemService, restorePath);
	}

	@Override
	protected int elementsToSkip(MountEntry mountEntry) {
		if (mountEntry.getType() == MountType.META) {
			return mountEntry.getPath().getElementCount() - 1;
		} else {
			return 0;
		}
	}
}
