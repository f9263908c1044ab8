/*
 * Runs a scan of storage volumes in a thread pool. A subclass picks the selection model, and
 * volume checks run on it. The selected inclusion roots are then grouped by volume and mount
 * point, and each volume gets one calculation over a logical view of each of its mounts.
 * Subclasses supply the VSS client, set and selection model, plus the per-mount accumulators and
 * calculations. Every accumulator joins a progress tracker that getProgress reads from other
 * threads. The public calculate owns the client, the private calculate drives the scan, and
 * volumes run concurrently only while they share no device.
 */
package com.jalvelio.scan;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.VolumeMountsResult;
import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.issue.Level;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.layout.MountType;
import com.jalvelio.logical.LogicalEntrySystemBuilder;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.GeneralVssException;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssSet;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each accumulator of type A reports progress of type P to the tracker and turns into one result
 * of type R when its volume finishes; S is the set type the subclass creates and this class
 * starts, shuts down or aborts.
 */
public abstract class AbstractScanCalculator<P, R, A extends StatisticsAccumulator<P, R>, S extends VssSet> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractScanCalculator.class);

  /**
   * Used only in log lines and in the cancellation message.
   */
  private final String name;
  protected final StorageSystem storageSystem;
  /**
   * Handed to the roots finder and added to every set that getDeviceSet returns, so the finder's
   * device is always one the pool can acquire.
   */
  protected final Device missingMountPointDevice = () -> "missing";
  /**
   * May return null for a selection model, which runVolumeChecks treats as having no checks to
   * run.
   */
  private final Function<SelectionModel, VolumeCheck> volumeChecksFunction;
  /**
   * Polled between steps, passed to subclass hooks and the set, and cancelled by this class itself
   * when a volume calculation fails.
   */
  private final CancellationToken cancellationToken;
  private final StringResource strRes;
  /**
   * Left null by the protected constructor until setExecutors runs, either from the public
   * constructor or from the four-argument calculate, which must happen before the scan reaches the
   * executor step.
   */
  private ScanExecutorServiceFactory executorServiceFactory;
  private ScanCompletionServiceFactory<P, R> completionServiceFactory;
  /** The tracker a caller shares with this scan; a fresh one per scan when absent. */
  private ProgressTracker<P> sharedTracker;
  /**
   * Volatile because getProgress reads it from other threads; it is published only after the set
   * has started, so earlier calls see an empty progress list.
   */
  protected volatile ProgressTracker<P> tracker;
  /**
   * Kept in a field so that the finally block in calculate(IssueHandler) can abort it on
   * cancellation; it stays null until createVssSet returns.
   */
  private S vssSet;

  /**
   * Sets the executors straight away, so this form can run calculate(IssueHandler) directly; a
   * null factory fails with NullPointerException from checkNotNull.
   */
  public AbstractScanCalculator(
      String name,
      StorageSystem storageSystem,
      Function<SelectionModel, VolumeCheck> volumeChecksFunction,
      CancellationToken cancellationToken,
      StringResource strRes,
      ScanExecutorServiceFactory executorServiceFactory,
      ScanCompletionServiceFactory<P, R> completionServiceFactory) {
    this(name, storageSystem, volumeChecksFunction, cancellationToken, strRes);
    setExecutors(executorServiceFactory, completionServiceFactory);
  }

  /**
   * A later call replaces the factories given earlier, which is how each four-argument calculate
   * sets its own executors.
   */
  protected final void setExecutors(
      ScanExecutorServiceFactory executorServiceFactory,
      ScanCompletionServiceFactory<P, R> completionServiceFactory) {
    this.executorServiceFactory = Preconditions.checkNotNull(executorServiceFactory, "executorServiceFactory");
    this.completionServiceFactory = Preconditions.checkNotNull(completionServiceFactory, "completionServiceFactory");
  }

  /**
   * For calculators whose executors and progress tracker are given when the scan runs, see
   * {@link #calculate(IssueHandler, ScanExecutorServiceFactory, ScanCompletionServiceFactory, ProgressTracker)}.
   */
  protected AbstractScanCalculator(
      String name,
      StorageSystem storageSystem,
      Function<SelectionModel, VolumeCheck> volumeChecksFunction,
      CancellationToken cancellationToken,
      StringResource strRes) {
    // Only strRes and volumeChecksFunction are null-checked; name, storageSystem and
    // cancellationToken are stored as given.
    Preconditions.checkNotNull(strRes, "strRes");
    Preconditions.checkNotNull(volumeChecksFunction, "volumeChecksFunction");
    this.name = name;
    this.storageSystem = storageSystem;
    this.volumeChecksFunction = volumeChecksFunction;
    this.cancellationToken = cancellationToken;
    this.strRes = strRes;
  }

  protected abstract A createMountPointAccumulator(
      Volume volume, TreePath mountPoint, ScanSelectionModel selectionModel);

  protected abstract VssComponentCheck createComponentCheck(
      VssTreeModel writerModel, IssueHandler issueHandler);

  protected abstract MountPointCalculation<P, R> createMountPointCalculation(
      Volume volume,
      MountType mountType,
      Optional<TreePath> volumeMountPoint,
      TreePath mountPoint,
      TreeEntrySystem entrySystem,
      ScanSelectionModel scanSelectionModel,
      VssComponentCheck itemChecks,
      A accumulator,
      int numberOfCalculations,
      IndexCustomizer indexCustomizer);

  protected Iterable<Volume> listVolumes() {
    return storageSystem.listVolumes();
  }

  protected TreeEntrySystem getVolumeTreeEntrySystem(
      S vssSet,
      Volume volume,
      TreePath mount,
      Optional<Function<TreePath, TreePath>> redirectionFunction) {
    return storageSystem.getVolumeEntrySystem(volume, mount, redirectionFunction);
  }

  /**
   * Builds a view holding only this mount's inclusion roots, with items added as items and nodes
   * as nodes. On cancellation it builds from the roots visited so far, and the cancellation check
   * after the set starts then ends the scan.
   */
  private TreeEntrySystem createLogicalEntrySystem(
      MountPointInclusionRoots mount, TreeEntrySystem entrySystem) {
    LogicalEntrySystemBuilder builder = new LogicalEntrySystemBuilder(entrySystem);
    ConvertInclusionRootsToLogicalEntrySystemVisitor visitor =
        new ConvertInclusionRootsToLogicalEntrySystemVisitor(builder);
    for (InclusionEntry root : mount.getRoots()) {
      // exit the loop if the calculation has been cancelled
      if (cancellationToken.isCancelled()) {
        break;
      }
      root.accept(visitor);
    }
    return builder.build();
  }

  /**
   * Starts at one more than the number of mount points, e.g. two volumes with 2 and 3 mounts give
   * 1 + 2 + 3 = 6. The total goes to every mount point calculation and to
   * createPostScanCalculation.
   */
  private int getNumberOfMountPointCalculations(
      Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots) {
    int result = 1;
    for (Collection<MountPointInclusionRoots> list : volumeMountPointRoots.values()) {
      result += list.size();
    }
    return result;
  }

  protected abstract Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
      S vssSet, Volume volume, TreePath mountPoint);

  /**
   * Keyed by mount point path alone, in insertion order, so an equal path under a later volume
   * replaces the earlier function. Mount points for which the subclass returns empty get no entry,
   * and the lookup in createVolumeMountsCalculations then yields Optional.empty.
   */
  private Map<TreePath, Function<TreePath, TreePath>> createMountPointRedirectionMap(
      S vssSet, Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots) {
    Map<TreePath, Function<TreePath, TreePath>> map = Maps.newLinkedHashMap();
    for (Map.Entry<Volume, List<MountPointInclusionRoots>> entry :
        volumeMountPointRoots.entrySet()) {
      for (MountPointInclusionRoots mount : entry.getValue()) {
        TreePath mountPoint = mount.getMountPoint();
        createMountPointRedirectionFunction(vssSet, entry.getKey(), mountPoint)
            .ifPresent(function -> map.put(mountPoint, function));
      }
    }
    return map;
  }

  /**
   * Each accumulator is added to the tracker as it is created, before any calculation runs, so
   * progress lists every mount point from the start. Volumes keep the map's order, which is the
   * order the scheduling loop first tries them.
   */
  private Map<Volume, VolumeMountsCalculation<P, R>> createVolumeMountsCalculations(
      S vssSet,
      ScanSelectionModel scanSelectionModel,
      VssComponentCheck itemChecks,
      ProgressTracker<P> tracker,
      Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
      int numberOfMountPointCalculations,
      Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
    Map<Volume, VolumeMountsCalculation<P, R>> calculations = Maps.newLinkedHashMap();
    for (Map.Entry<Volume, List<MountPointInclusionRoots>> entry :
        volumeMountPointRoots.entrySet()) {
      Volume volume = entry.getKey();
      List<MountPointCalculation<P, R>> mountPointCalculations =
          new ArrayList<>(entry.getValue().size());
      for (MountPointInclusionRoots mount : entry.getValue()) {
        Optional<Function<TreePath, TreePath>> redirectionFunction =
            Optional.ofNullable(mountPointRedirectionMap.get(mount.getMountPoint()));
        TreeEntrySystem volumeEntrySystem =
            getVolumeTreeEntrySystem(vssSet, volume, mount.getMountPoint(), redirectionFunction);
        TreeEntrySystem logicalEntrySystem = createLogicalEntrySystem(mount, volumeEntrySystem);
        A accumulator =
            createMountPointAccumulator(volume, mount.getMountPoint(), scanSelectionModel);
        tracker.add(accumulator);
        // A one-element mount point path is the volume root: an element count of 1 gives ROOT, and
        // 3 gives RELATIVE.
        MountType mountType =
            mount.getMountPoint().getElementCount() == 1 ? MountType.ROOT : MountType.RELATIVE;
        IndexCustomizer mountPointIndexCustomizer =
            getMountPointIndexCustomizer(mount.getMountPoint());
        MountPointCalculation<P, R> calculation =
            createMountPointCalculation(
                volume,
                mountType,
                Optional.of(mount.getMountPoint()),
                mount.getMountPoint(),
                logicalEntrySystem,
                scanSelectionModel,
                itemChecks,
                accumulator,
                numberOfMountPointCalculations,
                mountPointIndexCustomizer);
        mountPointCalculations.add(calculation);
      }
      // One task per volume, wrapping all its mount point calculations in order; the scheduler
      // submits and locks devices at this level, not per mount point.
      VolumeMountsCalculation<P, R> calculation =
          new VolumeMountsCalculation<>(volume, tracker, mountPointCalculations);
      calculations.put(volume, calculation);
    }
    return calculations;
  }

  protected abstract VssClient createVss();

  protected abstract void initializeVss(VssClient vss, IssueHandler issueHandler)
      throws CalculationExecutionException, InterruptedException;

  /**
   * Default adds no index customization; subclasses may return one per mount point.
   */
  protected IndexCustomizer getMountPointIndexCustomizer(TreePath mountPoint) {
    return new AbsentIndexCustomizer();
  }

  protected abstract ScanSelectionModel getScanSelectionModel(
      VssClient vss,
      Iterable<Volume> volumes,
      IssueHandler issueHandler,
      CancellationToken cancellationToken)
      throws CalculationExecutionException, InterruptedException;

  protected abstract S createVssSet(VssClient vss, IssueHandler issueHandler)
      throws CalculationExecutionException, InterruptedException;

  protected abstract ScanSelectionModel finalizeScanSelectionModel(
      ScanSelectionModel scanSelectionModel)
      throws CalculationExecutionException, InterruptedException;

  /**
   * Called only after every volume calculation has finished and been collected; the default closes
   * the set using the scan's own token.
   */
  protected void shutdownVss(VssClient vss, S vssSet, IssueHandler issueHandler)
      throws CalculationExecutionException, InterruptedException {
    vssSet.done(cancellationToken, issueHandler);
  }

  /**
   * The source is the token's cancellation source as a value; the default ignores the issue
   * handler.
   */
  protected void abortVss(S vssSet, IssueHandler issueHandler, String source)
      throws CalculationExecutionException, InterruptedException {
    vssSet.abort(source);
  }

  protected void releaseVss(VssClient vss) {
    vss.close();
  }

  /**
   * Empty until a scan has started its set; after that it reads the last published tracker.
   */
  public Iterable<ProgressWithStatus<P>> getProgress() {
    if (tracker == null) {
      return Collections.emptyList();
    }
    return tracker.getProgress();
  }

  /**
   * Throws instead of returning a flag so that callers unwind through the finally blocks in
   * calculate(IssueHandler).
   */
  private void checkForCancellation() throws InterruptedException {
    if (cancellationToken.isCancelled()) {
      throw new InterruptedException(
          MessageFormat.format(strRes.getString("0.calculation.cancelled"), name));
    }
  }

  /**
   * The nested finally blocks order clean-up: the set is aborted first, while the client is still
   * open, and the client is released last.
   */
  public List<R> calculate(IssueHandler issueHandler)
      throws CalculationExecutionException, InterruptedException {
    VssClient vssClient = createVss();
    try {
      try {
        checkForCancellation();
        initializeVss(vssClient, issueHandler);
        checkForCancellation();
        List<R> result = calculate(vssClient, issueHandler);
        checkForCancellation();
        return result;
      } finally {
        // abort the VssSet if it is open and the user has cancelled
        if (cancellationToken.isCancelled() && vssSet != null) {
          abortVss(vssSet, issueHandler, cancellationToken.getSource().toValue());
        }
      }
    } finally {
      try {
        releaseVss(vssClient);
      } catch (GeneralVssException ex) {
        LOGGER.warn(strRes.getString("failed.to.shut.down.vss.client"), ex);
      }
    }
  }

  /**
   * Runs the scan on executors from the given factories, adding each mount point's accumulator to
   * the given tracker.
   */
  public List<R> calculate(
      IssueHandler issueHandler,
      ScanExecutorServiceFactory executorServiceFactory,
      ScanCompletionServiceFactory<P, R> completionServiceFactory,
      ProgressTracker<P> progressTracker)
      throws CalculationExecutionException, InterruptedException {
    // Replaces any factories from the constructor; the tracker stays in the field for later calls
    // of calculate(IssueHandler).
    setExecutors(executorServiceFactory, completionServiceFactory);
    this.sharedTracker = progressTracker;
    return calculate(issueHandler);
  }

  /**
   * Runs in a fixed order: volumes, selection model, checks, roots, set creation, redirections,
   * component check, finalized model, calculations, set start, then the scheduling loop.
   */
  private List<R> calculate(VssClient vssClient, IssueHandler issueHandler)
      throws CalculationExecutionException, InterruptedException {
    Iterable<Volume> volumes = listVolumes();
    checkForCancellation();
    ScanSelectionModel scanSelectionModel =
        getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);
    // A fatal issue ends the scan here, before any set is created, so there is nothing to abort or
    // shut down.
    if (runVolumeChecks(scanSelectionModel.getSelectionModel(), volumes, issueHandler)) {
      // drop out if a fatal error is raised by the volume checks
      return Collections.emptyList();
    }
    Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots =
        findVolumeMountPointRoots(scanSelectionModel.getSelectionModel(), volumes);
    int numberOfMountPointCalculations = getNumberOfMountPointCalculations(volumeMountPointRoots);
    // A caller-supplied tracker lets that caller watch progress; otherwise each scan gets its own.
    ProgressTracker<P> tracker = sharedTracker != null ? sharedTracker : new ProgressTracker<>();
    // Assigned to the field straight away so the abort in calculate(IssueHandler) can reach the
    // set if any later step throws.
    vssSet = createVssSet(vssClient, issueHandler);
    Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap =
        createMountPointRedirectionMap(vssSet, volumeMountPointRoots);
    VssComponentCheck vssComponentCheck =
        createComponentCheck(vssClient.getWriterModel(), issueHandler);
    // Only the calculations use the finalized model; volume checks and root finding used the model
    // from getScanSelectionModel.
    ScanSelectionModel finalizedScanSelectionModel = finalizeScanSelectionModel(scanSelectionModel);
    Map<Volume, VolumeMountsCalculation<P, R>> pendingCalculations =
        createVolumeMountsCalculations(
            vssSet,
            finalizedScanSelectionModel,
            vssComponentCheck,
            tracker,
            volumeMountPointRoots,
            numberOfMountPointCalculations,
            mountPointRedirectionMap);
    // start the vss set without cancellation support
    vssSet.start(CancellationToken.DISABLED, issueHandler);
    // We can now check for cancellation since the vss set is started
    checkForCancellation();
    // Runs only after the set has started and the cancellation check has passed, with the same
    // redirection map the entry systems were built with.
    vssComponentCheck.initialise(mountPointRedirectionMap);
    // Publishes the tracker so getProgress can report it from now on.
    this.tracker = tracker;
    // The pool is sized to the distinct devices plus the missing device. For example, volumes
    // A{d1}, B{d1,d2} and C{d3} give {d1,d2,d3,missing}, so four threads; volumes holding the same
    // device never run together.
    Set<Device> devices = getDeviceSet(volumes);
    ExecutorService executorService = executorServiceFactory.create(devices.size());
    List<R> results = new ArrayList<>();
    try {
      CompletionService<VolumeMountsResult<P, R>> completionService =
          completionServiceFactory.create(executorService);
      // The loop runs while calculations are still running or waiting; each pass submits what it
      // can, then blocks for one completion.
      int activeCalculationCount = 0;
      while (activeCalculationCount > 0 || !pendingCalculations.isEmpty()) {
        // submit calculations for every pending volume whose devices are
        // currently available
        for (Iterator<Map.Entry<Volume, VolumeMountsCalculation<P, R>>> iterator =
                pendingCalculations.entrySet().iterator();
            iterator.hasNext(); ) {
          Map.Entry<Volume, VolumeMountsCalculation<P, R>> entry = iterator.next();
          Volume volume = entry.getKey();
          // Acquisition is all or nothing. With {d1,d2,missing} free, a volume needing {d1,d3} is
          // skipped and keeps its place, to be tried again after the next completion returns
          // devices.
          if (acquireVolume(devices, volume)) {
            LOGGER.debug(formatVolumeDevicesMessage(name + " calculation submitted for ", volume));
            // the devices used by the volume are now claimed, so the same device
            // is not processed by more than one calculation at the same time
            VolumeMountsCalculation<P, R> calculation = entry.getValue();
            // submit a thread to the executor to process the files in the volume mounts.
            // result will be handled later
            completionService.submit(calculation);
            // remove the entry, it has been submitted
            iterator.remove();
            // increment the active calculation count
            activeCalculationCount += 1;
          }
        }
        // handle the completion of a volume mount calculation
        Future<VolumeMountsResult<P, R>> next = completionService.take();
        // A calculation that threw surfaces here as ExecutionException, handled below; take and
        // get raise InterruptedException if this thread is interrupted.
        VolumeMountsResult<P, R> volumeResult = next.get();
        Volume volume = volumeResult.getVolume();
        LOGGER.debug(formatVolumeDevicesMessage(name + " calculation completed for ", volume));
        // reduce the calculation count by one to reflect the fact one of them has finished
        activeCalculationCount -= 1;
        // Every accumulator of the finished volume yields one result, so results follow the order
        // volumes finish, then each volume's accumulator order.
        List<StatisticsAccumulator<P, R>> accumulators = volumeResult.getAccumulators();
        for (StatisticsAccumulator<P, R> accumulator : accumulators) {
          results.add(accumulator.toResult());
        }
        // Devices are returned only after the results are read, so the next pass can submit
        // volumes that were waiting on them.
        releaseVolume(devices, volume);
      }
      // properly close the VssSet if the operation completed successfully
      shutdownVss(vssClient, vssSet, issueHandler);
      // run the post scan calculation if one is defined
      Optional<VolumeMountsCalculation<P, R>> postScan =
          createPostScanCalculation(volumes, numberOfMountPointCalculations, issueHandler);
      // The post-scan calculation runs alone, after the set has been shut down, through the same
      // completion service.
      if (postScan.isPresent()) {
        // submit a thread to run the calculation, wait for it to complete
        // and capture the result
        completionService.submit(postScan.get());
        Future<VolumeMountsResult<P, R>> next = completionService.take();
        VolumeMountsResult<P, R> volumeResult = next.get();
        LOGGER.debug(
            formatVolumeDevicesMessage(
                name + " calculation completed for ", volumeResult.getVolume()));
        List<StatisticsAccumulator<P, R>> accumulators = volumeResult.getAccumulators();
        for (StatisticsAccumulator<P, R> accumulator : accumulators) {
          results.add(accumulator.toResult());
        }
      }
      // No waiting is needed here because every submitted task has already been taken.
      executorService.shutdown();
    } catch (InterruptedException ex) {
      // shutdown does not interrupt running tasks; this waits up to 60 seconds for them to finish,
      // logs whether they did, then rethrows the original exception.
      LOGGER.debug(name + " calculation interrupted", ex);
      executorService.shutdown();
      try {
        LOGGER.info(strRes.getString("waiting.to.cancel"), name);
        if (executorService.awaitTermination(60, TimeUnit.SECONDS)) {
          LOGGER.info(strRes.getString("cancelled"), name);
        } else {
          LOGGER.info(strRes.getString("has.not.cancelled.cleanly"), name);
        }
      } catch (InterruptedException iex) {
        // interrupted again while waiting for termination
        LOGGER.error(MessageFormat.format(strRes.getString("0.clean.shutdown.interrupted"), name), iex);
      }
      throw ex;
    } catch (ExecutionException e) {
      // cancel the other tasks
      if (!cancellationToken.isCancelled()) {
        // Cancelling the shared token lets the other running calculations see it, and makes
        // calculate(IssueHandler) abort the set; "system" records the source when nobody else
        // cancelled.
        cancellationToken.cancel("system");
      }
      // shutdown the thread pool
      executorService.shutdown();
      try {
        LOGGER.info(strRes.getString("waiting.to.shutdown"), name);
        // Unlike the interrupted branch, the outcome of the wait is neither checked nor logged
        // before the cause is wrapped and thrown.
        executorService.awaitTermination(60, TimeUnit.SECONDS);
      } catch (InterruptedException iex) {
        // interrupted again while waiting for termination
        LOGGER.error(MessageFormat.format(strRes.getString("0.clean.shutdown.interrupted"), name), iex);
      }
      // wrap the original cause of the exception
      throw new CalculationExecutionException(e.getCause());
    } catch (CalculationExecutionException e) {
      // all submitted calculations have been taken, so the pool is idle
      executorService.shutdown();
      throw e;
    }
    // Empty only if no accumulator was created; one result per accumulator otherwise, with any
    // post-scan results last.
    return results;
  }

  /**
   * Default is no post-scan step; an override returns one more calculation, run after the set
   * shuts down and given the same calculation count.
   */
  protected Optional<VolumeMountsCalculation<P, R>> createPostScanCalculation(
      Iterable<Volume> volumes, int numberOfMountPointCalculations, IssueHandler issueHandler)
      throws CalculationExecutionException, InterruptedException {
    return Optional.empty();
  }

  /**
   * The finder gets the same missing device that getDeviceSet adds.
   */
  protected VolumeMountPointInclusionRootsFinder createVolumeMountPointRootsFinder() {
    return new VolumeMountPointInclusionRootsFinder(
        strRes, storageSystem.getTreePathFactory(), missingMountPointDevice);
  }

  protected Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(
      SelectionModel selectionModel, Iterable<Volume> volumes) {
    return createVolumeMountPointRootsFinder().find(selectionModel, volumes);
  }

  /**
   * Returns true when at least one issue is fatal. Every issue reaches the handler first, then
   * each one is logged while counting; a null check list means no checks and false.
   */
  protected boolean runVolumeChecks(
      SelectionModel selectionModel, Iterable<Volume> volumes, IssueHandler issueHandler) {
    VolumeCheck volumeChecks = volumeChecksFunction.apply(selectionModel);
    if (volumeChecks == null) {
      return false;
    }
    List<Issue> issues = volumeChecks.check(volumes);
    issues.forEach(issueHandler::handle);
    long fatalIssueCount =
        issues.stream()
            .peek(issue -> issue.logIssue(strRes, LOGGER))
            .filter(issue -> issue.getLevel() == Level.fatal)
            .count();
    return fatalIssueCount > 0;
  }

  /**
   * With name "scan" and a volume "v1" on two devices, this gives "scan calculation submitted for
   * volume: v1 (devices: X, Y)", where X and Y are the devices' toString values.
   */
  private String formatVolumeDevicesMessage(String message, Volume volume) {
    StringBuilder builder = new StringBuilder(message);
    // show the volume name and the devices involved
    builder.append("volume: ").append(volume.getName()).append(" (");
    builder.append("devices: ");
    boolean first = true;
    for (Device device : volume.getDevices()) {
      if (!first) {
        builder.append(", ");
      }
      builder.append(device);
      first = false;
    }
    builder.append(")");
    return builder.toString();
  }

  /**
   * Override point used by both acquire and release, so the devices taken for a volume are the
   * same ones later returned.
   */
  protected Iterable<Device> getDevicesToAcquireForVolume(Volume volume) {
    return volume.getDevices();
  }

  /**
   * Its size sets the thread count, and it is the pool of free devices the scheduler takes from
   * and returns to.
   */
  protected Set<Device> getDeviceSet(Iterable<Volume> volumes) {
    Set<Device> devices = new HashSet<>();
    for (Volume volume : volumes) {
      for (Device device : volume.getDevices()) {
        devices.add(device);
      }
    }

    // The "missing" device stands in for mount points that have no volume.
    devices.add(missingMountPointDevice);

    return devices;
  }

  private boolean acquireVolume(Set<Device> available, Volume volume) {
    return acquireDevices(available, getDevicesToAcquireForVolume(volume));
  }

  /**
   * Two passes, so a failed acquire removes nothing. An empty list always succeeds, and a device
   * listed twice is simply removed once.
   */
  private boolean acquireDevices(Set<Device> available, Iterable<Device> required) {
    for (Device device : required) {
      if (!available.contains(device)) {
        return false;
      }
    }
    // The required devices have all been declared available. Acquire
    // them by removing them from 'available'.
    for (Device device : required) {
      available.remove(device);
    }
    return true;
  }

  private void releaseVolume(Set<Device> available, Volume volume) {
    releaseDevices(available, getDevicesToAcquireForVolume(volume));
  }

  /**
   * Adding to a set, so returning a device that is already free changes nothing.
   */
  private void releaseDevices(Set<Device> available, Iterable<Device> locked) {
    for (Device device : locked) {
      available.add(device);
    }
  }
}
