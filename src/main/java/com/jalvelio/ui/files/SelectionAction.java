/*
 * Action run on a list of table entries, given a code and source row.
 */
package com.jalvelio.ui.files;

import java.util.List;

interface SelectionAction {
  
  void perform(int code, int sourceRow, List<FilesUiTableEntry> entries);
  
}
