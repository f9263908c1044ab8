/*
 * Spring-managed Swing panel that lists scanned files, with their dates and sizes, in a
 * FilesUiTable. The constructor places the table in a white scroll pane, creates an empty popup
 * and a busy property over the root panel, and then registers with the controller. setItems turns
 * a selection model and scanned items into a flat in-memory tree. That tree has one folder root
 * whose loaded children are file items sharing a size-specific selection state model, and it
 * becomes the table's data. Context menus are rebuilt from scratch on each request.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.UiStyles;

import java.awt.Color;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** -------------------------------------------------------------------------
 * File Size Files View.
 * 
 */
@Component
public class SizeUiTablePanel
implements FilesUiTableView {

  /* ********************************************************************** *
   * Instance members
   * ********************************************************************** */

  /* ------------------------------------------------------------ *
   * spring injection members
   * ------------------------------------------------------------ */
  private final StringResource strRes;
  private final UiImages uiImages;
  private final FullSystemBackupModel fullSystemBackupModel;
  private final FilesUiImages images;
  private final SizeUiTableController controller;

  /* ------------------------------------------------------------ *
   * Other
   * ------------------------------------------------------------ */
  private final JPanel rootPanel;
  private final FilesUiTable table;
  private final JPopupMenu popup;
  /**
   * Busy state over the root panel, set by setBusy and also handed to the popup layouts.
   */
  private final UiBusyProperty busy;
  
  /* ********************************************************************** *
   * Construction
   * ********************************************************************** */
  
  /* ________________________________________________________________________ *
   *
   * Designated annotated constructor.
   * ------------------------------------------------------------------------ */
  @Autowired
  public SizeUiTablePanel(
      StringResource strRes,
      UiStyles uiStyles,
      UiImages uiImages,
      UiPreconditions preconditions,
      FullSystemBackupModel fullSystemBackupModel,
      FilesUiImages images,
      SizeUiTableController controller) {
    this.strRes = strRes;
    this.uiImages = uiImages;
    this.fullSystemBackupModel = fullSystemBackupModel;
    this.images = images;
    this.controller = controller;
    
    table = new FilesUiTable(strRes, uiStyles, uiImages, controller);
    table.setBackground(Color.white);
    table.setOpaque(true);
    
    // The vertical scrollbar is always shown, so the viewport width stays the same whether or not
    // the rows overflow; the horizontal one appears only when needed.
    JScrollPane sp = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    sp.getViewport().setBackground(Color.WHITE);
    sp.getVerticalScrollBar().setBackground(Color.WHITE);
    
    // Zero insets and fill constraints let the scroll pane take the whole panel.
    rootPanel = new JPanel(new MigLayout("ins 0, fill", "[fill]", "[fill]"));
    rootPanel.add(sp, "Center");
    
    popup = new JPopupMenu();
    
    this.busy = new UiBusyProperty(preconditions, rootPanel);
   
    // Called last, so every field is already set when the controller receives this panel.
    controller.setView(this);
  }

  /* ********************************************************************** *
   * UI access
   * ********************************************************************** */
  
  public JComponent getUI() {
    return rootPanel;
  }
  
  public void clear() {
    table.setEmptyDataModel();
  }

  /* ********************************************************************** *
   * Data
   * ********************************************************************** */
  
  public void setItems(SelectionModel selectionModel, List<ScanItemInfo> items) {
    // An empty scan result resets the table to an empty model instead of building a root with no
    // children.
    if (items.isEmpty())
    {
      clear();
    }
    else
    {
      TreePathFactory treePathFactory = new TreePathFactory(false);
      // A root path with no segments, used both to load the selection into the editor and as the
      // state model's root.
      TreePath rootPath = treePathFactory.create(new String[0]);
      BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

      // load selection model into the editor
      SelectionIO.load(selectionModel, rootPath, editor);

      // A new FiltersUiModel is used here, matching the controller's lack of filter support; rules
      // come from the editor loaded just above.
      FilesUiSelectionStateModel stateModel = new SizeUiSelectionStateModel(
          new FiltersUiModel(), fullSystemBackupModel, rootPath);
      // The editor is attached before any item is built against this state model.
      stateModel.setEditor(editor);
      // The root node has no id, null for its second and third arguments, and FOLDER type; it
      // holds the scanned items as its children.
      FilesUiNode rootNode = new FilesUiNode(
          OptionalInt.empty(),
          null,
          null,
          stateModel,
          images,
          FilesUiNode.Type.FOLDER,
          Optional.empty());

      // Each scan item becomes one FilesUiItem, in input order, and all are given to the root in a
      // single loaded call.
      rootNode.loaded(
          items.stream().map(item -> toFilesUiItem(treePathFactory, item, stateModel)).collect(
              Collectors.toList()));

      table.setFullDataModel(rootNode);
    }
  }
  private FilesUiItem toFilesUiItem(
      TreePathFactory treePathFactory, 
      ScanItemInfo item, 
      FilesUiSelectionStateModel stateModel) {
    // Paths go through the shared factory. The date becomes epoch milliseconds and the size is
    // always present, so every row carries both values. The type is always FILE.
    return new FilesUiItem(
        treePathFactory.create(item.getPath()),
        OptionalLong.of(item.getDate().toEpochMilli()),
        OptionalLong.of(item.getSize()),
        stateModel,
        images,
        FilesUiItem.Type.FILE,
        Optional.empty());
  }

  void showTableContextMenu(
      int x, 
      int y, 
      List<FilesUiTableEntry> entries) {
    // The popup is emptied first so items from an earlier request do not pile up.
    popup.removeAll();
    
    // The table layout gets a nested per-entry layout, and both receive the same popup to fill.
    TablePopupMenuLayout layout = new TablePopupMenuLayout(
        strRes, 
        busy, 
        controller, 
        popup,
        new TableEntryPopupMenuLayout(strRes, uiImages, popup, busy, controller));
    
    layout.generate(entries);
    
    // When the layouts add nothing for these entries, no empty popup is shown; x and y are
    // relative to the table.
    if (popup.getComponentCount() > 0) {
      popup.show(table, x, y);
    }
  }
  
  /* ********************************************************************** *
   * Overrides
   * FilesUiTableView
   * ********************************************************************** */
  
  @Override
  public void setBusy(boolean busy) {
    this.busy.set(busy);
  }
  
  /* ---------------------------------------------------------------------- */
  
}
