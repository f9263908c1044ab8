package com.jalvelio.check;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

/**
 * Check that any selected volumes or directories have some remaining space.
 */
public class CheckFreeSpace implements Check {
    private final Joiner joiner = Joiner.on(File.separatorChar);

    private final FileService fileService;

    /**
     * Default CheckFreeSpace using {@link FileService#INSTANCE}.
     */
    public CheckFreeSpace() {
        this(FileService.INSTANCE);
    }

    /**
     * Override the {@link FileService} with an appropriate implementation.
     *
     * @param fileService the file service implementation to use.
     */
    CheckFreeSpace(FileService fileService) {
        // Fails at construction instead of on the first check.
        Preconditions.checkNotNull(fileService, "fileService");
        this.fileService = fileService;
    }

    /**
     * Checks the amount of free space available on each selected mount point and reports a warning if less than
     * 10 percent of its total space is free.
     */
    @Override
    public List<Issue> check(final SelectionModel selectionModel, Iterable<Volume> volumes) {
        List<Issue> issues = Lists.newArrayList();

        for (Volume volume : volumes) {
            for (TreePath treePath : volume.getMountPoints()) {

                // Only mount points with something selected under them are measured.
                if (selectionModel.getRelativeSelectionModel(treePath).hasInclusionRoots()) {
                    checkFreeSpace(treePath, issues);
                }
            }
        }
        return issues;
    }

    private void checkFreeSpace(TreePath treePath, List<Issue> issues) {
        String fullPath = treePath.getFullPath(joiner);
        long freeSpace = fileService.getFreeSpace(fullPath);
        long totalSpace = fileService.getTotalSpace(fullPath);

        //if there is less than 10 percent of the space available we add an issue:
        if (freeSpace < (totalSpace / 10)) {
            issues.add(Issue.warning("volume.0.has.less.than.1.space.remaining", fullPath, BytesToSize.format(freeSpace)));
        }
    }

}
