package com.jalvelio.ui.tt;

/**
 * Navigates the tree table to the given entry.
 */
public interface TreeTableUiTableNavigationAction<TE> {

  void navigateTo(TE entry);
}
