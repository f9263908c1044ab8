/*
 * Turns a VSS component selection into file selections. When the VSS selection has inclusion
 * roots, configure trims the tree model to the selected components and runs the
 * unsupported-feature checks, which report through the issue handler. It then translates the
 * trimmed model into file selections in the ShadowCopyFeature layer of both editors and keeps the
 * per-component editors the translation produced. getPerComponentFileSelectionModels reads that
 * stored map, so it only returns results after a configure run has done the translation.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.DefaultVssUnsupportedFeatureHandler;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionFileDescriptorTranslator;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionResult;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionTranslator;
import com.jalvelio.vss.model.VssUnsupportedFeatureDetector;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class EnabledVssSelectionToFileSelection implements VssSelectionToFileSelection {
  private final TreePathFactory treePathFactory;
  private final SelectionModel vssSelectionModel;
  private final SelectionModel vssDisabledUnchangedOptimizationSet;
  private final VssFileSpecBackupType backupTypeRequired;
  private final VssPathResolver pathResolver;
  private final StringResource strRes;
  private final IssueHandler issueHandler;
  /**
   * Filled only by configureImpl, which replaces its whole content on each run;
   * getPerComponentFileSelectionModels reads it.
   */
  private final Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> explicitlyIncludedComponentSelectionModelMap = Maps.newHashMap();
  /**
   * These three flags go unchanged to the unsupported-feature detector factory and control which
   * categories of checks it applies.
   */
  private final boolean fsrChecks;
  private final boolean backupChecks;
  private final boolean restoreChecks;

  public EnabledVssSelectionToFileSelection(
      SelectionModel vssSelectionModel,
      SelectionModel vssDisabledUnchangedOptimizationSet,
      VssFileSpecBackupType backupTypeRequired,
      TreePathFactory treePathFactory,
      SystemService systemService,
      IssueHandler issueHandler,
      StringResource strRes,
      boolean fsrChecks,
      boolean backupChecks,
      boolean restoreChecks
  ) {
    // The systemService is checked here because it is used to build the path resolver before the
    // delegated constructor runs its own null checks.
    this(vssSelectionModel, vssDisabledUnchangedOptimizationSet, backupTypeRequired, treePathFactory,
        new VssFileDescriptorPathResolver(Preconditions.checkNotNull(systemService, "systemService"), treePathFactory),
        issueHandler, strRes, fsrChecks, backupChecks, restoreChecks);
  }

  /**
   * Takes the writer path resolver ready made, e.g. one bound to the scanned volumes.
   */
  public EnabledVssSelectionToFileSelection(
      SelectionModel vssSelectionModel,
      SelectionModel vssDisabledUnchangedOptimizationSet,
      VssFileSpecBackupType backupTypeRequired,
      TreePathFactory treePathFactory,
      VssPathResolver pathResolver,
      IssueHandler issueHandler,
      StringResource strRes,
      boolean fsrChecks,
      boolean backupChecks,
      boolean restoreChecks
  ) {
    // The boolean flags are primitives and need no null check.
    Preconditions.checkNotNull(vssSelectionModel, "vssSelectionModel");
    Preconditions.checkNotNull(vssDisabledUnchangedOptimizationSet, "vssDisabledUnchangedOptimizationSet");
    Preconditions.checkNotNull(backupTypeRequired, "backupTypeRequired");
    Preconditions.checkNotNull(treePathFactory, "treePathFactory");
    Preconditions.checkNotNull(pathResolver, "pathResolver");
    Preconditions.checkNotNull(issueHandler, "issueHandler");
    Preconditions.checkNotNull(strRes, "strRes");

    this.vssSelectionModel = vssSelectionModel;
    this.vssDisabledUnchangedOptimizationSet = vssDisabledUnchangedOptimizationSet;
    this.backupTypeRequired = backupTypeRequired;
    this.treePathFactory = treePathFactory;
    this.pathResolver = pathResolver;
    this.issueHandler = issueHandler;
    this.strRes = strRes;
    this.fsrChecks = fsrChecks;
    this.backupChecks = backupChecks;
    this.restoreChecks = restoreChecks;
  }

  /**
   * Each call builds the merged models again from the stored editors. The list follows HashMap
   * iteration order, which is unspecified.
   */
  @Override
  public Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint) {
    List<Pair<VssWriterComponentId, BasicSelectionModel>> list = Lists.newArrayList();
    for (Map.Entry<VssWriterComponentId, BasicLayeredSelectionModelEditor> selection : explicitlyIncludedComponentSelectionModelMap.entrySet()) {
      BasicSelectionModel mergedModel = selection.getValue().build();
      // A component is left out unless its model, taken relative to mountPoint, includes something
      // under that mount point.
      if (!mergedModel.getRelativeSelectionModel(mountPoint).hasInclusionRoots())
        continue;
      list.add(Pair.of(selection.getKey(),
          mergedModel));
    }

    return list;
  }

  @Override
  public void configure(LayeredSelectionModelEditor selectionModelEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, VssTreeModel vssTreeModel) {
    // With nothing included in the VSS selection, the method returns at once: no checks run, the
    // editors are untouched and any map from an earlier run stays as it was.
    if (!this.vssSelectionModel.hasInclusionRoots())
      return;
    configureImpl(selectionModelEditor, disabledUnchangedOptimizationEditor, vssTreeModel);
  }

  /**
   * Returns the count of errors found by the unsupported-feature check. The count does not stop
   * the translation, and configure ignores it.
   */
  int configureImpl(LayeredSelectionModelEditor selectionModelEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, VssTreeModel vssTreeModel) {
    // Filtering happens first, so both the checks and the translation only see the selected
    // components.
    VssTreeModel filteredVssTreeModel = vssTreeModel.filterOnBackupSelection(this.vssSelectionModel);

    DefaultVssUnsupportedFeatureHandler unsupportedFeatureHandler = new DefaultVssUnsupportedFeatureHandler(this.strRes, this.issueHandler);

    VssUnsupportedFeatureDetector.Factory unsupportedFeatureDetectorFactory =
        new VssUnsupportedFeatureDetector.Factory(pathResolver, unsupportedFeatureHandler, this.fsrChecks, this.backupChecks, this.restoreChecks);

    int errors = filteredVssTreeModel.checkForUnsupportedFeatures(unsupportedFeatureDetectorFactory);

    // Whether file descriptors match case-sensitively follows the tree path factory.
    VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator =
        new VssTreeModelToFileSelectionFileDescriptorTranslator(this.treePathFactory.isCaseSensitive());

    VssTreeModelToFileSelectionTranslator selectionTranslator =
        new VssTreeModelToFileSelectionTranslator(
            fileDescriptorTranslator,
            pathResolver,
            this.backupTypeRequired,
            this.vssDisabledUnchangedOptimizationSet
        );

    // The translator writes into the ShadowCopyFeature authority layer of each editor and leaves
    // all other layers alone.
    VssTreeModelToFileSelectionResult fileSelection = selectionTranslator.apply(
        filteredVssTreeModel,
        selectionModelEditor.getLayerEditor(Authority.ShadowCopyFeature),
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.ShadowCopyFeature)
    );
    // Clearing before putAll stops components from an earlier configure from carrying over.
    this.explicitlyIncludedComponentSelectionModelMap.clear();
    this.explicitlyIncludedComponentSelectionModelMap.putAll(fileSelection.getComponentFileSelectionMap());
    return errors;
  }
}
