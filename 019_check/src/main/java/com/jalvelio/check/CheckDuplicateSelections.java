/*
 * Reports a warning for each pair of mount points within one volume that both have inclusion roots
 * in the selection model, meaning the same volume is selected through more than one path. Mount
 * points on different volumes are never compared, and an empty source yields an empty list.
 */
package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class CheckDuplicateSelections implements Check {

    @Override
    public List<Issue> check(SelectionModel selectionModel, Iterable<Volume> source) {

        final List<Issue> issues = Lists.newArrayList();

        for (var volume : source) {
            // The mount points are collected into an indexed list so that they can be compared in
            // pairs.
            final List<TreePath> treePaths = volume.getMountPoints().stream()
                    .map(Volume.MountPoint::getTreePath)
                    .collect(Collectors.toList());
            for (int i = 0; i < treePaths.size(); i++) {
                // A mount point without inclusion roots cannot form a pair, so the inner loop is
                // skipped.
                if (selectionModel.getRelativeSelectionModel(treePaths.get(i)).hasInclusionRoots()) {
                    // Starting at i + 1 reports each unordered pair once and never pairs a path
                    // with itself. For example, three selected mount points give three warnings:
                    // 0–1, 0–2 and 1–2.
                    for (int j = i + 1; j < treePaths.size(); j++) {
                        if (selectionModel.getRelativeSelectionModel(treePaths.get(j)).hasInclusionRoots()) {
                            // Both paths are joined with the platform's separator to form the
                            // message arguments.
                            String path0 = treePaths.get(i).getFullPath(Joiner.on(File.separatorChar));
                            String path1 = treePaths.get(j).getFullPath(Joiner.on(File.separatorChar));
                            issues.add(Issue.warning("detected.a.duplicate.selection.under.0.and.1", new String[] {path0, path1}));
                        }
                    }
                }
            }
        }

        return issues;
    }
}
