/*
 * Combines several offline entity detectors into one by running each in turn and merging their
 * results.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

class ListVssOfflineEntityDetector implements VssOfflineEntityDetector {
    private final List<VssOfflineEntityDetector> detectors;

    public ListVssOfflineEntityDetector(Iterable<VssOfflineEntityDetector> detectors) {
        // Copied so later changes to the caller's iterable don't affect detection; Guava rejects
        // null elements here.
        this.detectors = ImmutableList.copyOf(detectors);
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
        // With no detectors the empty result comes back; for a UUID key reported twice, the later
        // detector's entry wins.
        VssOfflineEntityResult result = VssOfflineEntityResult.EMPTY;
        for (VssOfflineEntityDetector detector : detectors) {
            result = result.merge(detector.detect(liveModel, selectedComponents));
        }
        return result;
    }
}
