package com.jalvelio.check;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Reports a fatal issue for each selection that would loop back into a volume through its mount
 * points. Example: A mounted at /data, B at /data/x and at /mnt/b, A again at /mnt/b/a gives the
 * path [A:/data, B:/data/x, B:/mnt/b, A:/mnt/b/a].
 */
public class CheckCyclicSelections implements Check {
    /**
     * Renders mount paths in the reported cycle text.
     */
    final Joiner joiner = Joiner.on(File.separator);

    @Override
    public List<Issue> check(SelectionModel selectionModel, Iterable<Volume> volumes) {
        List<Issue> issues = Lists.newArrayList();

        // Pairs each mount path with its volume name, because a cycle is found by a volume name
        // repeating along a path.
        List<Pair<String, TreePath>> mountPoints = new LinkedList<Pair<String, TreePath>>();

        for (Volume volume : volumes) {
            for (TreePath path : volume.getMountPoints()) {
                mountPoints.add(new Pair<String, TreePath>(volume.getName(), path));
            }
        }

        search(selectionModel, mountPoints, issues);

        return issues;
    }

    private void search(SelectionModel selectionModel, List<Pair<String, TreePath>> mountPoints, List<Issue> issues) {
        // begin a linear search of all the volumes/mount points
        for (Pair<String, TreePath> mount1 : mountPoints) {
            SelectionModel model = selectionModel.getRelativeSelectionModel(mount1.getRight());
            // A mount point with nothing selected under it cannot start a cycle.
            if (!model.hasInclusionRoots()) continue;
            // compare to all other possible mount points
            for (Pair<String, TreePath> mount2 : mountPoints) {
                if (!mount1.equals(mount2) // skip self
                        && mount1.getRight().isAncestorOf(mount2.getRight()) // is child
                        && model.isIncluded(new SelectionNode(mount2.getRight())) != InclusionResult.No) { // is included

                    if (mount1.getLeft().equals(mount2.getLeft())) {
                        // both mount points belong to the same volume, so the selection is directly cyclic
                        issues.add(Issue.fatal("detected.a.cyclic.selection.0.and.1", mount1.getLeft() + " -> " + mount1.getRight(), mount2.getLeft() + " -> " + mount2.getRight()));
                        // Ends the inner loop for this mount1 after the first direct cycle, giving
                        // one such issue per mount1.
                        break;
                    } else {
                        // mount2 belongs to another volume; a loop may appear further down its mounts
                        ArrayList<Pair<String, TreePath>> traversedPath = Lists.newArrayList(mount1, mount2);
                        // recurse to all other mount points from mount2, passing the path from mount1 to mount2
                        // so that the loop can determine if any of the mounts included in the selection causes
                        // a circular reference
                        traverseOutgoingMountsForVolume(traversedPath, mountPoints, issues, mount2);
                    }
                }
            }
        }
    }


    /**
     * Steps from a mount point to every other mount point of the same volume that is not yet on
     * the path. It stops at the first branch that reports a cycle.
     */
    private void traverseOutgoingMountsForVolume(List<Pair<String, TreePath>> traversed, List<Pair<String, TreePath>> mountPoints, List<Issue> issues, Pair<String, TreePath> parentVolume) {
        for (Pair<String, TreePath> mount : mountPoints) {
            // Relies on Pair equality, so the same volume name and path count as already visited.
            if (traversed.contains(mount)) continue; // skip already visited
            // only follow mount points that belong to the same volume as the parent mount
            if (parentVolume.getLeft().equals(mount.getLeft())) {
                ArrayList<Pair<String, TreePath>> childTraversedPath = Lists.newArrayListWithCapacity(traversed.size() + 1);
                childTraversedPath.addAll(traversed);
                childTraversedPath.add(mount);

                if (traverseDescendantMounts(childTraversedPath, mountPoints, issues, mount)) {
                    return;
                }

            }
        }
    }

    /**
     * Depth first traversal between nodes in a graph. Returns <code>true</code> if a cycle in a selection has been detected
     *
     * @param traversed   the mount points which have been visited so far on the current path
     * @param mountPoints the complete list of mount points to search
     * @param issues      the list of issues to add any detected cycle to
     * @param parentMount the mount point whose descendant mount points are searched
     */
    private boolean traverseDescendantMounts(List<Pair<String, TreePath>> traversed, List<Pair<String, TreePath>> mountPoints, List<Issue> issues, Pair<String, TreePath> parentMount) {
        // Extends the path with each unvisited mount point lying under parentMount's path. It
        // returns as soon as one closes a cycle.
        for (Pair<String, TreePath> mount : mountPoints) {
            if (traversed.contains(mount))
                continue;
            if (!parentMount.getRight().isAncestorOf(mount.getRight()))
                continue;

            // ignore the last entry as it represents the deepest mount point; if a mount point with this volume name
            // was already encountered on the current path, it is a cycle.
            for (int i = 0; i < traversed.size() - 1; i++) {
                if (traversed.get(i).getLeft().equals(mount.getLeft())) {
                    // Appends the closing mount point so the message shows the whole loop. This
                    // changes the caller's list, which is safe only because the method returns
                    // right after.
                    traversed.add(mount);
                    // detected a circular reference in the traversedPath
                    String join = Arrays.deepToString(Lists.transform(traversed, new Function<Pair<String, TreePath>, Object>() {
                        @Override
                        @Nullable
                        public String apply(@Nullable Pair<String, TreePath> input) {
                            if (input == null) return "";

                            return input.getLeft() + ":" + input.getRight().getFullPath(joiner);
                        }
                    }).toArray());
                    issues.add(Issue.fatal("detected.a.cyclic.selection.0", join));
                    return true;
                }
            }
            ArrayList<Pair<String, TreePath>> childTraversedPath = Lists.newArrayListWithCapacity(traversed.size() + 1);
            childTraversedPath.addAll(traversed);
            childTraversedPath.add(mount);
            // The walk goes on from this mount's volume; its result does not end this loop.
            traverseOutgoingMountsForVolume(childTraversedPath, mountPoints, issues, mount);
        }
        return false;
    }


}
