/*
 * Turns a map of volumes to mount-point inclusion roots into per-mount calculations for a stage.
 * For each mount it gets a tree entry system from the subclass and narrows it to the mount's
 * inclusion roots through a logical entry system. It creates an accumulator registered with the
 * progress tracker and hands everything to prepareExecutionStages. addCalculation groups the
 * resulting calculations by volume. Resources registered during the stage are closed together by
 * releaseResources.
 */
package com.jalvelio.stage.manager;

import com.jalvelio.IntSuppliers;
import com.jalvelio.MountPointCalculation;
import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.layout.MountType;
import com.jalvelio.logical.LogicalEntrySystemBuilder;
import com.jalvelio.scan.ConvertInclusionRootsToLogicalEntrySystemVisitor;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.vss.scan.VssComponentCheck;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Manages Stage resources that should be released after stage complete AND that shouldn't outlive stage close method
 */
public abstract class AbstractStageManager<P, R, A extends StatisticsAccumulator<P, R>> implements StageManagerService<P, R> {


    private final OpenFileHandles openFileHandles;
    private final ExclusiveWriteAccessCheck exclusiveWriteAccessCheck;
    /**
     * Owned by this manager for the whole stage; registerCloseable feeds it and releaseResources
     * empties it.
     */
    private final CloseableRegistry closeableRegistry = new CloseableRegistry();

    public AbstractStageManager(OpenFileHandles openFileHandles, ExclusiveWriteAccessCheck exclusiveWriteAccessCheck) {
        this.openFileHandles = openFileHandles;
        this.exclusiveWriteAccessCheck = exclusiveWriteAccessCheck;
    }

    protected void registerCloseable(AutoCloseable closeable) {
        this.closeableRegistry.register(closeable);
    }

    /**
     * Closes every registered resource. After this call, any later registerCloseable closes its
     * argument at once instead of keeping it.
     */
    public void releaseResources() {
        this.closeableRegistry.releaseAll();
    }

    /**
     * numberOfMountPointCalculations is passed unchanged into every descriptor as the stage-wide
     * total.
     */
    public void createVolumeMountsCalculations(CancellationToken cancellationToken,
                                               SelectionSpec selectionSpec,
                                               VssComponentCheck itemChecks,
                                               ProgressTracker<P> tracker,
                                               Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
                                               int numberOfMountPointCalculations,
                                               Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
        // One counter is shared across all volumes and mounts of this call, so the indices handed
        // out by getAndIncrement are 0, 1, 2 and so on over the whole stage, in the order they are
        // requested.
        AtomicInteger indexCounter = new AtomicInteger();
        for (Map.Entry<Volume, List<MountPointInclusionRoots>> entry : volumeMountPointRoots.entrySet()) {
            Volume volume = entry.getKey();

            // Fetched once per volume and reused for every mount on that volume.
            OpenFileHandles.OpenFileCheck openFileCheck = this.openFileHandles.getOpenFileCheck(volume);

            for (MountPointInclusionRoots mount : entry.getValue()) {
                // Mounts absent from the redirection map use the identity function, so their paths
                // are not rewritten.
                var redirectionFunction = mountPointRedirectionMap.getOrDefault(mount.getMountPoint(), Function.identity());

                TreeEntrySystem volumeEntrySystem = this.getVolumeTreeEntrySystem(volume, mount.getMountPoint(), redirectionFunction);
                // The raw volume system is replaced by one built only from this mount's inclusion
                // roots.
                TreeEntrySystem entrySystem = this.createLogicalEntrySystem(cancellationToken, mount, volumeEntrySystem);

                A accumulator = this.createMountPointAccumulator(volume, mount.getMountPoint(), selectionSpec);
                // The accumulator joins the tracker before stages are prepared, so this mount's
                // progress is counted from the start.
                tracker.add(accumulator);

                // A one-element mount path such as a volume root gives ROOT; any other element
                // count gives RELATIVE.
                MountType mountType = (mount.getMountPoint().getElementCount() == 1) ? MountType.ROOT : MountType.RELATIVE;
                IndexCustomizer mountPointIndexCustomizer = this.getMountPointIndexCustomizer();

                MountPointDescriptor mountPointDescriptor = new MountPointDescriptor(mountType,
                        mount.getMountPoint(),
                        IntSuppliers.memorize(indexCounter::getAndIncrement),
                        numberOfMountPointCalculations);

                // The optimization check nests as A.or(B.or(C.and(D))). A is the mandatory
                // patching model and B is the volume's open-file check. C is the
                // disabled-unchanged set and D is the exclusive write access check. So C only
                // counts together with D.
                prepareExecutionStages(
                        tracker,
                        volume,
                        mountPointDescriptor,
                        entrySystem,
                        selectionSpec,
                        DisabledUnchangedOptimizationCheck.fromSelectionModel(selectionSpec.getMandatoryPatchingModel())
                                .or(DisabledUnchangedOptimizationCheck.fromOpenFileCheck(openFileCheck)
                                        .or(DisabledUnchangedOptimizationCheck.fromSelectionModel(selectionSpec.getDisabledUnchangedOptimizationSet())
                                                .and(DisabledUnchangedOptimizationCheck.fromWriteAccessCheck(this.exclusiveWriteAccessCheck)))),
                        itemChecks,
                        accumulator,
                        mountPointIndexCustomizer,
                        redirectionFunction
                );
            }
        }
    }

    protected abstract TreeEntrySystem getVolumeTreeEntrySystem(Volume volume,
                                                                TreePath mount,
                                                                Function<TreePath, TreePath> redirecfactionFunc);

    protected abstract A createMountPointAccumulator(Volume volume,
                                                     TreePath treePath,
                                                     SelectionSpec selectionSpec);

    protected abstract IndexCustomizer getMountPointIndexCustomizer();

    protected abstract void prepareExecutionStages(
            ProgressTracker<P> tracker,
            Volume volume,
            MountPointDescriptor mountPointDescriptor,
            TreeEntrySystem entrySystem,
            SelectionSpec selectionSpec,
            DisabledUnchangedOptimizationCheck isUnchangedOptimizationDisabled,
            VssComponentCheck itemChecks,
            A mountPointAccumulator,
            IndexCustomizer indexCustomizer,
            Function<TreePath, TreePath> redirectionFunction);

    /**
     * Each inclusion root is applied through the visitor into one builder. On cancellation the
     * loop stops early, but build still returns a system made from the roots visited so far.
     */
    private TreeEntrySystem createLogicalEntrySystem(CancellationToken cancellationToken,
                                                     MountPointInclusionRoots mount,
                                                     TreeEntrySystem treeEntrySystem) {
        LogicalEntrySystemBuilder logicalEntrySystemBuilder = new LogicalEntrySystemBuilder(treeEntrySystem);
        ConvertInclusionRootsToLogicalEntrySystemVisitor logicalitionVisitor = new ConvertInclusionRootsToLogicalEntrySystemVisitor(logicalEntrySystemBuilder);

        for (InclusionEntry root : mount.getRoots()) {
            if (cancellationToken.isCancelled()) {
                break;
            }
            root.accept(logicalitionVisitor);
        }
        return logicalEntrySystemBuilder.build();
    }

    /**
     * The VolumeMountsCalculation for a volume is created, bound to globalProgress, only on that
     * volume's first calculation. Later calls append to it, and their globalProgress argument is
     * not used.
     */
    public void addCalculation(Volume volume,
                               MountPointCalculation<P, R> execution,
                               Map<Volume, VolumeMountsCalculation<P, R>> stage,
                               ProgressTracker<P> globalProgress) {
        VolumeMountsCalculation<P, R> volumeExecutions = stage.computeIfAbsent(volume, v -> new VolumeMountsCalculation<>(v, globalProgress));
        volumeExecutions.getCalculations().add(execution);
    }
}
