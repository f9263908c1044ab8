/*
 * Holds issues plus offline inclusion models keyed by UUID and then by path. Merge combines two
 * results into a new one and leaves both inputs untouched.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.selection.InclusionModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VssOfflineEntityResult {
    public static final VssOfflineEntityResult EMPTY = new VssOfflineEntityResult(Collections.emptyList(), Collections.emptyMap());

    private final List<Issue> issues;
    private final Map<UUID, Map<TreePath, InclusionModel>> offlineModels;

    public VssOfflineEntityResult(List<Issue> issues) {
        this(issues, Maps.newHashMap());
    }
    public VssOfflineEntityResult(List<Issue> issues, Map<UUID, Map<TreePath, InclusionModel>> offlineModels) {
        // Stored as given, not copied, and returned as is by the getters; EMPTY holds immutable
        // collections.
        this.issues = issues;
        this.offlineModels = offlineModels;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public Map<UUID, Map<TreePath, InclusionModel>> getOfflineModels() {
        return offlineModels;
    }

    public VssOfflineEntityResult merge(VssOfflineEntityResult that) {
        // Issues keep their order: this result's issues first, then those of that.
        List<Issue> issues = Lists.newArrayList();
        issues.addAll(this.issues);
        issues.addAll(that.issues);

        // Shallow merge: for a UUID present in both, the inner map from that replaces this one's
        // map whole rather than being combined with it.
        Map<UUID, Map<TreePath, InclusionModel>> offlineModels = Maps.newHashMap();
        offlineModels.putAll(this.offlineModels);
        offlineModels.putAll(that.offlineModels);

        return new VssOfflineEntityResult(issues, offlineModels);
    }
}
