package com.jalvelio.check;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

/**
 * Check that any selected volumes or directories have some remaining space.
 */
public class CheckFreeSpace implements Check {
    /**
     * Percentage of a volume's total space below which its free space is reported.
     */
    static final IntegerSetting FREE_SPACE_BARRIER = new IntegerSetting("backup.freespace.barrier", 10);

    private final Joiner joiner = Joiner.on(File.separatorChar);

    private final FileService fileService;
    private final int barrierPercent;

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
        this(fileService, FREE_SPACE_BARRIER.getDefault());
    }

    /**
     * Takes the barrier percentage from the settings.
     */
    public CheckFreeSpace(FileService fileService, SettingStore settingStore) {
        this(fileService, FREE_SPACE_BARRIER.getValue(settingStore));
    }

    private CheckFreeSpace(FileService fileService, int barrierPercent) {
        // Fails at construction instead of on the first check.
        Preconditions.checkNotNull(fileService, "fileService");
        this.fileService = fileService;
        this.barrierPercent = barrierPercent;
    }

    /**
     * Checks the amount of free space available on each selected mount point and reports a warning if less than
     * the barrier percentage (10 by default) of its total space is free.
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

        //if there is less than the barrier percentage of the space available we add an issue:
        if (freeSpace < (totalSpace / 100 * barrierPercent)) {
            issues.add(Issue.warning("volume.0.has.less.than.1.space.remaining", fullPath, BytesToSize.format(freeSpace)));
        }
    }

}
