/*
 * Declares the steps that backup, restore and size calculations share: building mount point
 * redirections, reporting stage progress, opening a volume's tree entry system, gathering devices
 * and checking volumes for fatal issues. The two constant devices are plain lambdas that give each
 * one a fixed name.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The steps that backup, restore and size calculations share.
 */
public interface CalculatorFunctions {
    /** The device of mount points that the previous backup had and this machine lacks. */
    Device MISSING_MOUNT_POINT_DEVICE = () -> "missing mount point";
    /** The device of mount points that were removed since the previous backup. */
    Device REMOVED_MOUNT_POINT_DEVICE = () -> "removed mount point";

    /**
     * Builds a map from mount path to a path-mapping function, using the inclusion roots of each
     * volume and remapFunction, which may return no function for a given volume and path.
     */
    Map<TreePath, Function<TreePath, TreePath>> createMountPointRedirectionMap(
            Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
            BiFunction<Volume, TreePath, Optional<Function<TreePath, TreePath>>> remapFunction);

    /**
     * Records a stage and its counter into the stage info along with the status text;
     * ScanCalculatorImpl calls it with PROCESSING and 1 before its calculator runs.
     */
    void updateTaskProgressInfo(TaskProgressStage taskProgressStage, int stageCounter,
                                TaskProgressStageInfo taskProgressStageInfo, StatusText statusText);

    /**
     * Returns the tree entry system for one volume at the given mount, with the redirection
     * function and the scanTarget flag passed in as given.
     */
    TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath mount, Function<TreePath, TreePath> redirectionFunction,
                                             boolean scanTarget);

    /**
     * Returns the devices of all volumes plus the additional devices as one set, so a device
     * shared by several volumes appears once.
     */
    Set<Device> getDeviceSet(Iterable<Volume> volumes, Collection<Device> additionalDevices);

    /**
     * The fatal predicate is tested on long values, and volumeChecksFunction builds a VolumeCheck
     * from a selection model.
     */
    boolean volumesHaveFatalIssues(SelectionSpec selectionSpec, Iterable<Volume> volumes, Predicate<Long> fatal,
                                   Function<SelectionModel, VolumeCheck> volumeChecksFunction);
}
