package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Optional;

/* ---------------------------------------------------------------------- */
/**
 * Extension of FilesUiSelectionStateModel for Size files view.
 */
class SizeUiSelectionStateModel extends FilesUiSelectionStateModel {

  /* ********************************************************************** *
   * Construction
   * ********************************************************************** */
  
  SizeUiSelectionStateModel(FiltersUiModel maskUiModel,
                            FullSystemBackupModel fullSystemBackupModel,
                            TreePath rootPath) {
    super(maskUiModel, fullSystemBackupModel, rootPath);
  }
  
  /* ********************************************************************** *
   * Internal
   * ********************************************************************** */


  /* ________________________________________________________________________ *
   *
   * Retrieve node rule, derived recursively from the rules of its ancestors.
   * 
   * @param path - path of node of interest.
   * @return node rule for the node of interest.
   * ------------------------------------------------------------------------ */
  private TreeUiRule getRule(TreePath path) {
    // Recursion reaches the root first, then derives each child's rule from its parent's. For
    // a/b/c that means three calls, and nothing is cached here, so every lookup repeats the walk.
    Optional<TreePath> optPat = path.getParent();
    
    if (optPat.isPresent()) {
      TreeUiRule pr = getRule(optPat.get());
      
      return stateModel.getNodeRule(pr, path);
    }
    
    // A path with no parent is the root, so its rule is taken without any ancestor rule.
    return stateModel.getNodeRule(path);
  }
  
  /* ********************************************************************** *
   * Overrides
   * ********************************************************************** */

  /* ________________________________________________________________________ *
   *
   * Retrieve item rule.
   * 
   * @param item - item of interest.
   * @return item rule for the item of interest.
   * ------------------------------------------------------------------------ */
  @Override
  TreeUiRule getItemSelectionState(FilesUiItem item) {
    TreePath lp = item.getPath();
    // The item must have a parent path. Optional.get throws NoSuchElementException when the
    // parent is absent.
    TreeUiRule pr = getRule(lp.getParent().get());
    
    // The item rule is derived from the rule of the folder that contains it.
    return stateModel.getItemRule(pr, item.toSelectionItem());
  }
  
  /* ---------------------------------------------------------------------- */
}
