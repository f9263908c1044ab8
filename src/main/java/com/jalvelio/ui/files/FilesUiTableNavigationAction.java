/*
 * Callback that navigates to a single table entry.
 */
package com.jalvelio.ui.files;

interface FilesUiTableNavigationAction {
  
  void navigateTo(FilesUiTableEntry entry);
  
}
