/*
 * Table controller for the size panel. It reuses the base table controller with a
 * SizeUiTableService and an async request service. It turns off filters, filter management,
 * refresh, forgetting, editing, navigation and network volume editing. Tooltips show full paths,
 * and context menu requests go to the panel. The panel registers itself through setView, which has
 * to happen before a context menu is shown, since the view field is read there.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiText;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiTableController extends FilesUiBaseTableController {
  
  private SizeUiTablePanel view;
  
  /* ********************************************************************** *
   * Construction
   * ********************************************************************** */

  /* ________________________________________________________________________ *
   *
   * Designated constructor.
   * ------------------------------------------------------------------------ */
  @Autowired
  SizeUiTableController(
      SizeUiTableService service,
      AsyncRequestService asyncRequestService) {
    super(service, asyncRequestService);
  }

  /* ********************************************************************** *
   * View
   * ********************************************************************** */

  public void setView(SizeUiTablePanel view) {
    // The base class receives the panel as well; this field keeps the concrete type so
    // showTableContextMenu can reach the panel's menu method.
    super.setView(view);
    
    this.view = view;
  }
  
  /* ********************************************************************** *
   * Overrides
   * Capabilities
   * ********************************************************************** */

  @Override
  public boolean isFiltersSupported() {
    return false; // No filters management for that panel
  }

  @Override
  public boolean isFilterManagementSupported() {
    return false; // No filters management for that panel
  }

  @Override
  public boolean isRefreshSupported() {
    return false; // No refresh for that panel
  }
  
  @Override
  public boolean isForgetSupported() {
    return false; // No forgetting for that panel
  }
  
  @Override
  public boolean isEditSupported() {
    return false; // No edit for that panel
  }
  
  /* ********************************************************************** *
   * Overrides (UI navigation)
   * ********************************************************************** */

  @Override
  public void navigateTo(FilesUiTableEntry entry) {
    // Navigation is not supported for that panel
  }
  
  /* ********************************************************************** *
   * Overrides (actual work)
   * ********************************************************************** */

  @Override
  public boolean mayForget(List<FilesUiTableEntry> nodes) {
    // Matches isForgetSupported; forget and refresh below throw UnsupportedOperationException if
    // called anyway.
    return false; // Forgetting is not supported for that panel
  }

  @Override
  public void forget(List<FilesUiTableEntry> nodes) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void refresh(FilesUiNode node) {
    throw new UnsupportedOperationException();
  }
  
  /* ********************************************************************** *
   * Overrides (table operations)
   * ********************************************************************** */

  @Override
  public UiText getToolTipText(FilesUiTableEntry entry) {
    // The tooltip is the entry's full path joined with File.separator, so the same path shows with
    // '/' on Unix-like systems and '\' on Windows.
    return UiText.literal(entry.getPath().getFullPath(File.separator));
  }
  
  /* ********************************************************************** *
   * Overrides (table operations)
   * ********************************************************************** */

  @Override
  public void showTableContextMenu(int x, int y, List<FilesUiTableEntry> list) {
    // The panel clears and rebuilds its popup for exactly these entries on each call.
    view.showTableContextMenu(x, y, list);
  }
  
  @Override
  public void editNetworkVolume(FilesUiNode node) {
    // No network volume editing for that panel
  }
 
  /* ---------------------------------------------------------------------- */
}
