/*
 * Helpers for a scan calculation: building a mount point redirection map, stamping task progress,
 * choosing a volume tree entry system, collecting devices and counting fatal volume issues. Each
 * method works only on its arguments and the three injected collaborators, and no mutable state is
 * kept between calls.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.issue.Level;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.EmptyTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatorFunctionsImpl implements CalculatorFunctions {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalculatorFunctionsImpl.class);

    private final StringResource strRes;
    private final StorageSystem storageSystem;
    private final IssueHandler issueHandler;

    public CalculatorFunctionsImpl(final StringResource strRes, final StorageSystem storageSystem, final IssueHandler issueHandler) {
        this.strRes = strRes;
        this.storageSystem = storageSystem;
        this.issueHandler = issueHandler;
    }

    /**
     * Maps the mount point paths of all volumes to their redirection functions.
     *
     * @param volumeMountPointRoots the mount point inclusion roots per volume
     * @param remapFunction         a function that may transform a path of a volume to a target path
     * @return a map of all mount point paths to their redirection function
     */
    @Override
    public Map<TreePath, Function<TreePath, TreePath>> createMountPointRedirectionMap(
            final Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
            final BiFunction<Volume, TreePath, Optional<Function<TreePath, TreePath>>> remapFunction) {

        // Insertion order follows the order of volumes and their mounts as the input map yields
        // them.
        final Map<TreePath, Function<TreePath, TreePath>> map = Maps.newLinkedHashMap();

        for (final Map.Entry<Volume, List<MountPointInclusionRoots>> entry : volumeMountPointRoots.entrySet()) {
            for (final MountPointInclusionRoots mount : entry.getValue()) {
                final TreePath mountPoint = mount.getMountPoint();

                // Mount points for which remapFunction returns empty are left out of the map
                // entirely.
                remapFunction.apply(entry.getKey(), mountPoint).ifPresent(function -> {
                    // A later mount with the same path replaces the earlier function, so the last
                    // one visited wins.
                    final Function<TreePath, TreePath> replaced = map.put(mountPoint, function);
                });
            }
        }

        return map;
    }

    @Override
    public void updateTaskProgressInfo(final TaskProgressStage taskProgressStage, final int stageCounter,
            final TaskProgressStageInfo taskProgressStageInfo, final StatusText statusText) {
        taskProgressStageInfo.setStage(taskProgressStage);
        // Start time is wall-clock epoch milliseconds, taken when the stage is entered.
        taskProgressStageInfo.setStartedTime(System.currentTimeMillis());
        statusText.set(StatusLevel.INFO, taskProgressStage.getMessage(strRes));
        taskProgressStageInfo.setCurrentStageCount(stageCounter);
    }

    @Override
    public TreeEntrySystem getVolumeTreeEntrySystem(final Volume volume, final TreePath mount,
            final Function<TreePath, TreePath> redirectionFunction, final boolean scanTarget) {
        // The redirection function is used only for scan targets; redirectionFunction::apply is
        // evaluated in that branch, so it must be non-null there.
        if (!scanTarget) {
            return new EmptyTreeEntrySystem();
        }
        else {
            return storageSystem.getVolumeEntrySystem(volume, mount, Optional.of(redirectionFunction::apply));
        }
    }

    @Override
    public Set<Device> getDeviceSet(final Iterable<Volume> volumes, final Collection<Device> additionalDevices) {

        // Devices shared by several volumes appear once, since the set compares them by equals.
        final Set<Device> devices = toStream(volumes)
                .map(Volume::getDevices)
                .flatMap(this::toStream)
                .collect(Collectors.toSet());

        // Added every time, even when no volume has devices, so the set is never empty.
        devices.add(MISSING_MOUNT_POINT_DEVICE);

        devices.addAll(additionalDevices);
        return devices;
    }

    @Override
    public boolean volumesHaveFatalIssues(final SelectionSpec selectionSpec, final Iterable<Volume> volumes, final Predicate<Long> fatal,
            final Function<SelectionModel, VolumeCheck> volumeChecksFunction) {

        final VolumeCheck volumeChecks = volumeChecksFunction.apply(selectionSpec.getSelectionModel());
        // Without checks the result is false whatever the predicate would say about a count of
        // zero.
        if (volumeChecks == null) {

            return false;

        }

        final List<Issue> issues = volumeChecks.check(volumes);
        // Every issue is handed to the issue handler before any is logged or counted.
        issues.forEach(issueHandler::handle);

        // The filter after peek keeps the stream size unknown, so count() must traverse it and
        // every issue is logged.
        final long fatalIssueCount = issues.stream()
                .peek(issue -> issue.logIssue(strRes, LOGGER))
                .filter(issue -> issue.getLevel() == Level.fatal)
                .count();

        // The caller's predicate decides the threshold, e.g. two fatal issues with n -> n > 0
        // yields true.
        return fatal.test(fatalIssueCount);
    }

    /**
     * Sequential stream over any Iterable, used for volumes and for each volume's devices.
     */
    private <T> Stream<T> toStream(final Iterable<T> i) {
        return StreamSupport.stream(i.spliterator(), false);
    }
}
