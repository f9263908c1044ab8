/*
 * Checks each backup index entry that is a symbolic link and logs a warning, counted in the job's
 * statistics, when the link's target path has no selection state or is excluded with User or
 * Profile authority. A platform facade tells whether an entry is a link and resolves its target.
 * Spring conditions choose between a Windows and a non-Windows facade bean. FactoryImpl creates
 * one evaluator per selection spec and statistics accumulator, and pairs it with a freshly created
 * warning excluder that can silence warnings for configured link paths.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.payload.SymlinkTargetNotInBackupSelectionSetException;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.TreePath;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.SymlinkTargetTreePathResolver;
import com.jalvelio.disk.win32.ReparseDataHelper;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.SelectionState;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * <h2>Evaluates Link Index Entries for the selection of their target</h2>
 * 
 * <p>
 * When an index entry refers to a link (a Windows symbolic link reparse point, or a unix symlink), the target of that
 * link is checked against the selections of the backup job.
 * </p>
 * 
 * <p>
 * Issues a {@link SymlinkTargetNotInBackupSelectionSetException} when the target of the link is not included by the
 * selection. (It is a warning, it does not halt the backup Job.)
 * </p>
 **/
public class UnselectedLinkIndexEntryEvaluatorFactory {

  /**
   * Messages from every nested class are logged under the evaluator interface's logger name, not
   * this class's.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UnselectedLinkIndexEntryEvaluator.class);

  /**
   * Registered only when the Windows condition holds, and hands both link detection and substitute
   * extraction to ReparseDataHelper.
   */
  @Component
  @Conditional(WindowsCondition.class)
  static class WindowsPlatformFacade implements FactoryImpl.PlatformFacade {
    private final StringResource stringResource;
    private final StorageSystemService storageSystemService;
    private final SymlinkTargetTreePathResolver.PlatformBridge treePathResolverBridge;

    WindowsPlatformFacade(final StringResource stringResource,
        final StorageSystemService storageSystemService,
        final SymlinkTargetTreePathResolver.PlatformBridge treePathResolverBridge) {
      this.stringResource = stringResource;
      this.storageSystemService = storageSystemService;
      this.treePathResolverBridge = treePathResolverBridge;
    }

    @Override
    public boolean isSymbolicLink(final ExtraMap extraData) {
      return ReparseDataHelper.isSymbolicLink(extraData);
    }

    /**
     * Resolves the target of the symbolic link.
     *
     * @param indexCommonEntry the original index entry
     * @return the target, if resolvable. An empty Optional is returned if the entry has no substitute name or the
     *     relative substitute references a missing parent of the symlink.
     */
    @Override
    public Optional<TreePath> targetTreePathFromScanEntrySymLink(
        final IndexCommonEntry indexCommonEntry) {
      return ReparseDataHelper.getReparseSymbolicLinkSubstitute(indexCommonEntry.getExtra())
          .flatMap(
              substitute ->
                  makeTreePathFromSourceAndSubstitute(indexCommonEntry.getPath(), substitute));
    }

    /**
     * The substitute is parsed into a tree path and resolved against the link's own path by
     * SymlinkTargetTreePathResolver. Only the missing-parent error becomes an empty result, logged
     * at debug, so such links are skipped without a warning. Any other exception from parsing or
     * resolving propagates to the caller.
     */
    private Optional<TreePath> makeTreePathFromSourceAndSubstitute(
        final TreePath path, final String substitute) {
      SymlinkTargetTreePathResolver resolver =
          new SymlinkTargetTreePathResolver(
              stringResource,
              treePathResolverBridge,
              path,
              storageSystemService.getTreePathFactory().parse(substitute));
      try {
        return Optional.of(resolver.resolveTargetAsTreePath());
      } catch (SymlinkTargetTreePathResolver.RelativeSubstituteReferencesMissingSymlinkParentError e) {
        LOGGER.debug(e.getMessage());
        return Optional.empty();
      }
    }
  }

  /**
   * Registered only when the non-Windows condition holds; a link is recognised solely by the
   * presence of the UNIX_SYMLINK_INFO key in the entry's extra map.
   */
  @Component
  @Conditional(NotWindowsCondition.class)
  static class NixPlatformFacade implements FactoryImpl.PlatformFacade {
    private final StringResource stringResource;
    private final StorageSystemService storageSystemService;
    private final SymlinkTargetTreePathResolver.PlatformBridge treePathResolverBridge;

    NixPlatformFacade(
        final StringResource stringResource,
        final StorageSystemService storageSystemService,
        final SymlinkTargetTreePathResolver.PlatformBridge treePathResolverBridge) {
      this.stringResource = stringResource;
      this.storageSystemService = storageSystemService;
      this.treePathResolverBridge = treePathResolverBridge;
    }

    @Override
    public boolean isSymbolicLink(ExtraMap extraData) {
      // Only presence of the key matters here. An entry whose key maps to empty text still counts
      // as a link, but its target then resolves to empty and the evaluator just logs at debug
      // level.
      return extraData.containsKey("UNIX_SYMLINK_INFO");
    }

    @Override
    public Optional<TreePath> targetTreePathFromScanEntrySymLink(
        final IndexCommonEntry indexCommonEntry) {
      return getReparseSymbolicLinkSubstitute(indexCommonEntry.getExtra())
          .flatMap(
              substitute ->
                  makeTreePathFromSourceAndSubstitute(indexCommonEntry.getPath(), substitute));
    }

    /**
     * Same resolution as the Windows facade: parse, resolve against the link path, and map the
     * missing-parent error to empty.
     */
    private Optional<TreePath> makeTreePathFromSourceAndSubstitute(
        final TreePath path, final String substitute) {
      SymlinkTargetTreePathResolver resolver =
          new SymlinkTargetTreePathResolver(
              stringResource,
              treePathResolverBridge,
              path,
              storageSystemService.getTreePathFactory().parse(substitute));
      try {
        return Optional.of(resolver.resolveTargetAsTreePath());
      } catch (SymlinkTargetTreePathResolver.RelativeSubstituteReferencesMissingSymlinkParentError e) {
        LOGGER.debug(e.getMessage());
        return Optional.empty();
      }
    }

    /**
     * A missing key, null text and empty text all yield an empty Optional, so no path parsing is
     * attempted for them.
     */
    Optional<String> getReparseSymbolicLinkSubstitute(final ExtraMap extraMap) {
      return Optional.ofNullable(extraMap.get("UNIX_SYMLINK_INFO"))
          .map(ExtraData::getText)
          .filter(Predicates.not(Strings::isNullOrEmpty));
    }
  }

  /**
   * The injected PlatformFacade is whichever conditional facade bean is registered, so this
   * factory holds no platform checks of its own.
   */
  @Component
  static class FactoryImpl implements UnselectedLinkIndexEntryEvaluator.Factory {
    interface PlatformFacade {
      boolean isSymbolicLink(ExtraMap extraData);

      Optional<TreePath> targetTreePathFromScanEntrySymLink(IndexCommonEntry indexCommonEntry);
    }

    private final StringResource stringResource;
    private final PlatformFacade platformFacade;
    private final UnselectedSymlinkWarningExcluderFactory unselectedSymlinkWarningExcluderFactory;

    FactoryImpl(
        StringResource stringResource,
        PlatformFacade platformFacade,
        UnselectedSymlinkWarningExcluderFactory unselectedSymlinkWarningExcluderFactory) {
      this.stringResource = stringResource;
      this.platformFacade = platformFacade;
      this.unselectedSymlinkWarningExcluderFactory = unselectedSymlinkWarningExcluderFactory;
    }

    @Override
    public UnselectedLinkIndexEntryEvaluator createUnselectedLinkIndexEntryEvaluator(
        final SelectionSpec selectionSpec,
        final ProcessedStatisticsAccumulator issueHandler) {
      // Each call builds a new excluder, so the exclusion setting is read again for every
      // evaluator rather than cached in the factory.
      return new EvaluatorImpl(
          selectionSpec,
          issueHandler,
          unselectedSymlinkWarningExcluderFactory.create());
    }

    /**
     * A non-static inner class, so each evaluator uses the enclosing factory's platformFacade and
     * stringResource.
     */
    private class EvaluatorImpl implements UnselectedLinkIndexEntryEvaluator {
      private final SelectionSpec selectionSpec;
      private final ProcessedStatisticsAccumulator statisticsAccumulator;
      private final UnselectedSymlinkWarningExcluder unselectedSymlinkWarningExcluder;

      EvaluatorImpl(
          final SelectionSpec selectionSpec,
          final ProcessedStatisticsAccumulator accumulator,
          final UnselectedSymlinkWarningExcluder unselectedSymlinkWarningExcluder) {
        this.selectionSpec = selectionSpec;
        this.statisticsAccumulator = accumulator;
        this.unselectedSymlinkWarningExcluder = unselectedSymlinkWarningExcluder;
      }

      @Override
      public void evaluateIndexEntry(final IndexCommonEntry indexEntry) {
        // The link check runs first and short-circuits, so the excluder is consulted only for
        // links. A link whose path the excluder matches is never resolved.
        if (platformFacade.isSymbolicLink(indexEntry.getExtra())
            && !symbolicLinkTargetNotInSelectionSetWarningIsExcludedBySetting(indexEntry)) {
          warnIfEntryTargetNotIncludedInSelectionSet(indexEntry);
        }
      }

      private void warnIfEntryTargetNotIncludedInSelectionSet(final IndexCommonEntry indexEntry) {
        Optional<TreePath> optionalTargetTreePath =
            platformFacade.targetTreePathFromScanEntrySymLink(indexEntry);
        // An unresolvable target does not count as a warning: it is logged at debug and the entry
        // is skipped.
        if (optionalTargetTreePath.isEmpty()) {
          LOGGER.debug(
              "The symlink's target at {} could not be resolved.",
              getDisplayPath(indexEntry.getPath()));
          return;
        }

        TreePath targetTreePath = optionalTargetTreePath.get();
        if (isWarnable(targetTreePath, indexEntry)) {
          // The exception is built only to format the localized message and is never thrown, so
          // the backup continues and only the warning count grows.
          Exception warning =
              new SymlinkTargetNotInBackupSelectionSetException(
                  stringResource,
                  getDisplayPath(targetTreePath),
                  getDisplayPath(indexEntry.getPath()));
          statisticsAccumulator.addWarning();
          LOGGER.warn(warning.getMessage());
        }
      }

      /**
       * A symbolic link target is "warnable" if its path is not empty and any of the following holds:
       *
       * <ol>
       *   <li>Neither the target item nor the target node has a "Selection State".
       *   <li>The "Selection State" of the target item excludes it with User or Profile authority.
       *   <li>The "Selection State" of the target node excludes it with User or Profile authority.
       * </ol>
       */
      private boolean isWarnable(final TreePath path, final IndexCommonEntry entry) {
        // An empty target path is never warned about, even though it would have no selection
        // state.
        if (path.isEmpty()) {
          return false;
        }
        // The item is keyed with the link entry's own last-modified time, because the target's
        // time is not available here.
        SelectionItem item = new SelectionItem(path, entry.getLastModified());
        Optional<ItemSelection> itemSelectionState =
            selectionSpec.getSelectionModel().getSelectionState(item);
        SelectionNode node = new SelectionNode(path);
        Optional<NodeSelection> nodeSelectionState =
            selectionSpec.getSelectionModel().getSelectionState(node);
        // Example: with no item state and no node state, notSelected is true and the link warns.
        // With an included item state and no node state, all three flags are false and it does not
        // warn. With a node state excluded by an authority other than User or Profile, it does not
        // warn either.
        boolean notSelected = itemSelectionState.isEmpty() && nodeSelectionState.isEmpty();
        boolean itemExcluded = itemSelectionState.map(this::isExcludedByUserOrProfileAuthority).orElse(false);
        boolean nodeExcluded = nodeSelectionState.map(this::isExcludedByUserOrProfileAuthority).orElse(false);
        return notSelected || itemExcluded || nodeExcluded;
      }

      private boolean isExcludedByUserOrProfileAuthority(SelectionState sel) {
        // Only InclusionResult.No counts as excluded. Any other inclusion result, or an exclusion
        // by another authority, does not make the target warnable on this check.
        return sel.isIncluded() == InclusionResult.No
            && (sel.getAuthority() == Authority.User || sel.getAuthority() == Authority.Profile);
      }

      private boolean symbolicLinkTargetNotInSelectionSetWarningIsExcludedBySetting(
          final IndexCommonEntry indexEntry) {
        return unselectedSymlinkWarningExcluder.symlinkWarningIsExcluded(indexEntry.getPath());
      }
    }

    /**
     * Joins path segments with the platform's File.separator for log and warning text.
     */
    private static String getDisplayPath(TreePath path) {
      return path.getDisplayPath(File.separator);
    }
  }
}
