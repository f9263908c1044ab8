/*
 * View side of a files table, which a controller can mark busy or idle.
 */
package com.jalvelio.ui.files;

interface FilesUiTableView {
  
  void setBusy(boolean busy);
  
}
