package com.jalvelio.service.stubs;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.google.common.collect.ImmutableList;

import java.time.Instant;
import java.util.List;

/**
 * Picks the files to stub: those not accessed within the lag duration before the run's start that
 * lie in the included folders and outside the excluded ones.
 */
class StubCandidateSelector {
    private final Instant accessedBefore;
    private final FolderSelection folderSelection;

    StubCandidateSelector(Instant startTime, StubTransferModel model, TreePathFactory treePathFactory) {
        this.accessedBefore = startTime.minus(model.getLagDuration());
        this.folderSelection = new FolderSelection(model, treePathFactory);
    }

    boolean isCandidate(TreePath path, long lastAccessedInMillis) {
        return lastAccessedInMillis < accessedBefore.toEpochMilli() && folderSelection.isSelected(path);
    }

    /**
     * The folder inclusions and exclusions of the archiving model; a disabled list selects all.
     */
    static class FolderSelection {
        private final ImmutableList<TreePath> inclusions;
        private final ImmutableList<TreePath> exclusions;

        FolderSelection(StubTransferModel model, TreePathFactory treePathFactory) {
            this.inclusions = model.isFolderInclusionsEnabled() ? parse(model.getFolderInclusions(), treePathFactory) : null;
            this.exclusions = model.isFolderExclusionsEnabled()
                    ? parse(model.getFolderExclusions(), treePathFactory) : ImmutableList.of();
        }

        private static ImmutableList<TreePath> parse(List<String> folders, TreePathFactory treePathFactory) {
            return folders == null ? ImmutableList.of()
                    : folders.stream().map(treePathFactory::parse).collect(ImmutableList.toImmutableList());
        }

        boolean isSelected(TreePath path) {
            return (inclusions == null || path.hasAncestorIn(inclusions)) && !path.hasAncestorIn(exclusions);
        }
    }
}
