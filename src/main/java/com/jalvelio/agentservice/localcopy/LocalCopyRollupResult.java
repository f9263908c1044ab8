/*
 * Holds the per-mount results of a rollup, empty until setMounts stores a copy sorted by mount
 * path, the order that LocalCopyRollupSummary's constructor checks.
 */
package com.jalvelio.agentservice.localcopy;

import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class LocalCopyRollupResult {
    private List<RollupMountResult> mounts = Collections.emptyList();

    public List<RollupMountResult> getMounts() {
        return this.mounts;
    }

    void setMounts(List<RollupMountResult> mounts) {
        this.mounts = Ordering.from(Comparator.comparing(RollupMountResult::getPath)).sortedCopy(mounts);
    }
}
