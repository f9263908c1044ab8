/*
 * Compares the mount points recorded at backup with those of the current volumes before a restore,
 * and reports at most one issue per recorded mount point. Mount points with nothing selected
 * beneath them are skipped. An exact match yields no issue. Otherwise, a current mount point for
 * which isAncestorOf holds yields a warning naming both paths. If neither is found, the issue is
 * fatal. An empty list means every selected mount point matched exactly.
 */
package com.jalvelio.restore;

import com.jalvelio.check.Check;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreMountCheck implements Check {
    private static final Logger log = LoggerFactory.getLogger(RestoreMountCheck.class);

    private final Collection<TreePath> previousMountPoints;
    private final Joiner joiner;

    public RestoreMountCheck(Collection<TreePath> previousMountPoints, Joiner joiner) {
        this.previousMountPoints = previousMountPoints;
        this.joiner = joiner;
    }

    @Override
    public List<Issue> check(SelectionModel selectionModel, Iterable<Volume> volumes) {
        List<Issue> issues = Lists.newArrayList();

        for (TreePath previousMountPoint : previousMountPoints) {
            // Only mount points with something selected beneath them are checked; the rest cannot
            // cause an issue.
            boolean hasInclusionRoots = selectionModel.getRelativeSelectionModel(previousMountPoint).hasInclusionRoots();

            if (!hasInclusionRoots) continue;

            boolean foundMount = false;

            // The labeled break leaves both loops at the first exact match.
            search:
            for (Volume volume : volumes) {
                for (TreePath currentMountPoint : volume.getMountPoints()) {
                    if (currentMountPoint.equals(previousMountPoint)) {
                        log.debug("Mount point match {} found for {}", currentMountPoint, previousMountPoint);

                        foundMount = true;

                        break search;
                    }
                }
            }

            // volumes is iterated again here, so it must be an Iterable that can be traversed more
            // than once.
            if (!foundMount) {
                search:
                for (Volume volume : volumes) {
                    for (TreePath currentMountPoint : volume.getMountPoints()) {
                        if (currentMountPoint.isAncestorOf(previousMountPoint)) {
                            log.debug("Mount point not found for {}, but parent match {} exists", previousMountPoint, currentMountPoint);

                            // Only the first parent found, in volume order, is reported.
                            issues.add(Issue.warning("mount.point.parent.match.0.found.for.1",
                                    previousMountPoint.getFullPath(joiner), currentMountPoint.getFullPath(joiner)));

                            foundMount = true;

                            break search;
                        }
                    }
                }
            }

            if (!foundMount) {
                log.debug("Mount point not found for {}", previousMountPoint);

                // Reached only when neither an exact nor a parent match exists, so the restore
                // cannot map this mount point.
                issues.add(Issue.fatal("mount.point.match.not.found.for.0", previousMountPoint.getFullPath(joiner)));
            }
        }

        return issues;
    }
}
