/*
 * Produces offline entity results from a live model and the selected component paths; EMPTY
 * ignores both, and fromList runs several detectors in order and merges their results.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Set;

public interface VssOfflineEntityDetector {
    static final VssOfflineEntityDetector EMPTY  = (liveModel, selectedComponents) -> VssOfflineEntityResult.EMPTY;

    VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents);

    static VssOfflineEntityDetector fromList(Iterable<VssOfflineEntityDetector> detectors) {
        return new ListVssOfflineEntityDetector(detectors);
    }
}
