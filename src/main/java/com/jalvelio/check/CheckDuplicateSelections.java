/*
 * For each volume, flags every pair of its mount points that both have inclusion roots in the
 * selection model, meaning the same volume would be selected more than once; each such pair adds
 * one warning naming both full paths.
 */
package com.jalvelio.check;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks if duplicate selections for the same volume will be made.
 */
public class CheckDuplicateSelections implements Check {
    @Override
    public List<Issue> check(SelectionModel selectionModel, Iterable<Volume> volumes) {
        List<Issue> issues = Lists.newArrayList();
        for (Volume volume : volumes) {
            // Copies the mount points into a list so they can be compared pairwise by index.
            ArrayList<TreePath> paths = new ArrayList<TreePath>();
            for (TreePath path : volume.getMountPoints()) {
                paths.add(path);
            }

            for (int i = 0; i < paths.size(); i++) {
                // Mount points without inclusion roots are skipped, so a volume with only one
                // selected mount point yields no warning.
                if(selectionModel.getRelativeSelectionModel(paths.get(i)).hasInclusionRoots()) {
                    // Starting j after i reports each unordered pair once: selected mount points
                    // A, B and C give warnings for (A,B), (A,C) and (B,C).
                    for (int j = i + 1; j < paths.size(); j++) {
                        if(selectionModel.getRelativeSelectionModel(paths.get(j)).hasInclusionRoots()) {
                            String path0 = paths.get(i).getFullPath(Joiner.on(File.separatorChar));
                            String path1 = paths.get(j).getFullPath(Joiner.on(File.separatorChar));
                            issues.add(Issue.warning("detected.a.duplicate.selection.under.0.and.1", path0, path1));
                        }

                    }
                }
            }
        }

        return issues;
    }
}
