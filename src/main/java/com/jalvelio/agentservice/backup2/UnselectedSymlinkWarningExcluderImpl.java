/*
 * Suppresses unselected-link warnings for link paths listed in a setting. The nested Factory reads
 * the symlink-warning-exclusions setting on every create call and turns its text into tree paths,
 * using the user profiles from the Windows system model. It hands those paths to the excluder,
 * which stores them as included nodes of a User-authority selection. A link's warning is then
 * suppressed when that selection reports the link's node as included.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicStandardSelection;
import com.jalvelio.selection.basic.BasicStandardSelectionEditor;
import com.jalvelio.service.selectionmodel.UserProfile;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;
import com.jalvelio.service.selectionmodel.WindowsSystemModelLoader;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SymlinkWarningExclusionsSetting;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

class UnselectedSymlinkWarningExcluderImpl implements UnselectedSymlinkWarningExcluder {
  /**
   * Logs under the evaluator interface's name, the same logger name the evaluator uses.
   */
  private static final Logger LOGGER =
      LoggerFactory.getLogger(UnselectedLinkIndexEntryEvaluator.class);

  private final BasicStandardSelection selection;

  public UnselectedSymlinkWarningExcluderImpl(
      List<TreePath> unselectedSymlinkWarningExclusions) {
    // The exclusion paths become included nodes of a selection, so matching a link path uses the
    // selection model's node lookup rather than a plain list comparison.
    BasicStandardSelectionEditor selectionEditor =
        new BasicStandardSelectionEditor(Authority.User);
    unselectedSymlinkWarningExclusions.forEach(selectionEditor::includeNode);
    this.selection = selectionEditor.build();
  }

  @Override
  public boolean symlinkWarningIsExcluded(final TreePath symlinkPath) {
    // Returns true only when a node state exists and is InclusionResult.Yes; an absent state or
    // any other result keeps the warning.
    return selection
        .getSelectionState(new SelectionNode(symlinkPath))
        .map(this::nodeIsIncluded)
        .orElse(false);
  }

  private boolean nodeIsIncluded(NodeSelection nodeSelection) {
    return nodeSelection.isIncluded() == InclusionResult.Yes;
  }

  @Component
  private static class Factory implements UnselectedSymlinkWarningExcluderFactory {
    private final StringResource stringResource;
    private final TreePathFactory treePathFactory;
    private final WindowsSystemModelLoader windowsSystemModelLoader;
    private final SymlinkWarningExclusionsSetting symlinkWarningExclusionsSetting;
    private final SettingStore settingStore;

    private Factory(
        final StringResource stringResource,
        final TreePathFactory treePathFactory,
        final WindowsSystemModelLoader windowsSystemModelLoader,
        SymlinkWarningExclusionsSetting symlinkWarningExclusionsSetting,
        SettingStore settingStore) {
      this.stringResource = stringResource;
      this.treePathFactory = treePathFactory;
      this.windowsSystemModelLoader = windowsSystemModelLoader;
      this.symlinkWarningExclusionsSetting = symlinkWarningExclusionsSetting;
      this.settingStore = settingStore;
    }

    @Override
    public UnselectedSymlinkWarningExcluder create() {
      // Gathered fresh on each call, so a changed setting takes effect for the next excluder
      // created.
      List<TreePath> symlinkWarningExclusions = gatherSymlinkWarningExclusions();
      LOGGER.debug("Unselected symlink warning exclusions: {}", symlinkWarningExclusions);
      return new UnselectedSymlinkWarningExcluderImpl(symlinkWarningExclusions);
    }

    private List<TreePath> gatherSymlinkWarningExclusions() {
      return getSymlinkWarningSetting()
          .map(this::extractSymlinkWarningExclusions)
          .orElse(Collections.emptyList());
    }

    private Optional<String> getSymlinkWarningSetting() {
      String settingValue = symlinkWarningExclusionsSetting.getValue(settingStore);
      // Null and empty values both mean no exclusions, so in that case the system model is never
      // loaded.
      if (!Strings.isNullOrEmpty(settingValue)) {
        return Optional.of(settingValue);
      }
      return Optional.empty();
    }

    private List<TreePath> extractSymlinkWarningExclusions(final String setting) {
      // If the Windows system model cannot be loaded, an empty profile list is passed and the
      // extractor works without profiles.
      List<UserProfile> userProfiles =
          windowsSystemModelLoader
              .loadSystemModel()
              .map(WindowsSystemModel::getProfileList)
              .orElse(Collections.emptyList());

      return new SymlinkWarningExclusionPathsExtractor(
              stringResource, treePathFactory, userProfiles)
          .extractExclusions(setting);
    }
  }
}
