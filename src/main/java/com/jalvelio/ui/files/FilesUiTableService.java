/*
 * Batch operations on table entries. Each method takes the entries to process plus two
 * caller-supplied lists for the entries that succeeded and the ones that failed.
 */
package com.jalvelio.ui.files;

import java.util.List;

public interface FilesUiTableService {
  
  void include(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed);

  void exclude(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed);
  
  void remove(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed);

  void clear(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed);
  
}
