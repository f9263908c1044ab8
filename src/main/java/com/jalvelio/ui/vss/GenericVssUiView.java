/*
 * Swing panel that lists VSS writers, each followed by its components, in a table with a checkbox
 * column for the selection, under a warning banner. The constructor registers with the controller
 * and the EventBus and then starts the file-VSS check. setModel fills the table when a model
 * arrives, and F5 asks the controller for a fresh one. Ticking or clearing a checkbox sends the
 * change through the controller; once that succeeds, the change is applied to the model and the
 * changed rows are redrawn. The banner is checked again whenever options change.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.vss.GenericVssWriterComponentModel;
import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class GenericVssUiView {

   /**
    * Indexes into each row and into the column model: selected, writer, logical path, component,
    * then the backup and restore flags.
    */
   private static final int COLUMN_COUNT = 6;

   private static final int COLUMN_INDEX_SELECTED_PATH = 0;

   private static final int COLUMN_INDEX_WRITER_NAME = 1;

   private static final int COLUMN_INDEX_LOGICAL_PATH = 2;

   private static final int COLUMN_INDEX_COMPONENT_NAME = 3;

   private static final int COLUMN_INDEX_SELECTABLE_FOR_BACKUP = 4;

   private static final int COLUMN_INDEX_SELECTABLE_FOR_RESTORE = 5;

   private final JPanel rootPanel;

   private final JTable table;

   private final JScrollPane scrollPane;

   private final UiPreconditions uiPreconditions;

   /**
    * All loading and every checkbox edit go through this; on the backup side the load is
    * asynchronous.
    */
   private final GenericVssUiController controller;

   /**
    * Banner shown only when the controller reports file VSS disabled.
    */
   private final JPanel warningPane;

   public GenericVssUiView(StringResource strRes, UiStyles styles, UiPreconditions uiPreconditions,
         GenericVssUiController controller, EventBus eventBus) {
      this.uiPreconditions = uiPreconditions;
      this.controller = controller;

      table = new JTable();
      table.setShowGrid(false);
      // Stays disabled, with the wait cursor below, until setModel has filled the table; a failed
      // load clears only the cursor.
      table.setEnabled(false);
      table.setRowHeight(styles.getTableRowHeight());

      scrollPane = new JScrollPane(table);
      // F5 triggers a reload while focus is anywhere inside the scroll pane, including the table
      // itself.
      scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
      scrollPane.getActionMap().put("refresh", new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            refreshRequested();
         }
      });
      scrollPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Registers before the first load, so a backup-side load failure can reach this view.
      this.controller.setView(this);

      JLabel warningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
      warningPane = new JPanel(new MigLayout());
      warningPane.setBackground(new Color(255, 217,102));
      warningPane.setBorder(BorderFactory.createEmptyBorder());
      warningPane.add(warningLabel, "dock center");
      // Hidden until the check started at the end of the constructor reports the setting disabled.
      warningPane.setVisible(false);

      rootPanel = new JPanel(new BorderLayout());
      rootPanel.setBorder(BorderFactory.createEmptyBorder());
      rootPanel.add(warningPane, BorderLayout.NORTH);
      rootPanel.add(scrollPane, BorderLayout.CENTER);

      // Subscribes handleOptionsChanged; a plain EventBus delivers on the posting thread, so
      // OptionsChangedEvent must be posted on the UI thread or its thread check fails.
      eventBus.register(this);
      startVssEnabledCheck();
   }

   private void startVssEnabledCheck() {
      // The banner shows only when the setting reports disabled, and a failed check hides it; both
      // handlers call showWarning, so they must run on the UI thread.
      controller.checkFileVssEnabled(enabled -> showWarning(!enabled), error -> showWarning(false));
   }

   /**
    * Locks the table and shows the wait cursor; setModel undoes both when the new model arrives,
    * and loadFailed clears the cursor when none does.
    */
   private void refreshRequested() {
      table.setEnabled(false);
      scrollPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      controller.loadModel(this::setModel);
   }

   public JComponent getUI() {
      return rootPanel;
   }

   /**
    * No model could be loaded: the wait cursor goes, and the table stays disabled until F5 loads
    * one.
    */
   public void loadFailed() {
      scrollPane.setCursor(Cursor.getDefaultCursor());
   }

   /**
    * Options may have changed the file-VSS setting, so the banner is checked again.
    */
   @Subscribe
   public void handleOptionsChanged(OptionsChangedEvent event) {
      uiPreconditions.checkUiThread();
      startVssEnabledCheck();
   }

   private void showWarning(boolean show) {
      uiPreconditions.checkUiThread();
      warningPane.setVisible(show);
      rootPanel.updateUI();
   }

   /**
    * Rebuilds the whole table from a model: one row per writer, then one per component. Parallel
    * arrays of paths and editability are kept by the table model for later edits.
    */
   public void setModel(GenericVssUiModel selection) {
      List<GenericVssWriterModel> writers = selection.getWriters();
      // Sorts the model's own list in place, so the writer order in the model follows the table.
      Collections.sort(writers, Comparator.comparing(GenericVssWriterModel::getName));
      // Each writer takes one row plus one per component: writers with 3 and 0 components give 4 +
      // 1 = 5 rows.
      int count = writers.stream().flatMapToInt(w -> IntStream.of(1 + w.getComponents().size())).sum();
      int index = 0;
      // path and selectable are indexed by row and stay fixed for this table model; a reload
      // builds new ones.
      String[][] path = new String[count][];
      boolean[] selectable = new boolean[count];
      final Object[][] data = new Object[count][COLUMN_COUNT];
      for (GenericVssWriterModel writer : writers) {
         path[index] = writer.getPath();
         // The checkbox mirrors whether the model includes this exact path.
         data[index][COLUMN_INDEX_SELECTED_PATH] = selection.isIncluded(writer.getPath());
         data[index][COLUMN_INDEX_WRITER_NAME] = writer.getName();
         // Writer rows have blank component and logical-path cells, both flag columns set to true,
         // and are always editable.
         data[index][COLUMN_INDEX_COMPONENT_NAME] = "";
         data[index][COLUMN_INDEX_SELECTABLE_FOR_BACKUP] = true;
         data[index][COLUMN_INDEX_SELECTABLE_FOR_RESTORE] = true;
         data[index][COLUMN_INDEX_LOGICAL_PATH] = "";
         selectable[index] = true;
         index += 1;
         for (GenericVssWriterComponentModel component : writer.getComponents()) {
            // Component paths feed both the edit lookups and the logical-path column below: for a
            // path of a, b, c, d that column shows b\c, and a one-element path shows an empty
            // string.
            path[index] = component.getPath();
            data[index][COLUMN_INDEX_SELECTED_PATH] = selection.isIncluded(component.getPath());
            data[index][COLUMN_INDEX_WRITER_NAME] = "";
            data[index][COLUMN_INDEX_COMPONENT_NAME] = component.getName();
            data[index][COLUMN_INDEX_SELECTABLE_FOR_BACKUP] = component.isSelectableForBackup();
            data[index][COLUMN_INDEX_SELECTABLE_FOR_RESTORE] = component.isSelectableForRestore();
            // logical path: the component path without its first and last element
            data[index][COLUMN_INDEX_LOGICAL_PATH] = Joiner.on('\\').join(
                  Iterables.skip(Iterables.limit(Arrays.asList(component.getPath()), component.getPath().length - 1), 1));
            // Editability follows the controller's side, using either the backup flag or the
            // restore flag of the component.
            selectable[index] = controller.isSelectable(component);
            index += 1;
         }
      }

      TableModel tableModel = createTableModel(selection, selectable, path, data);
      table.setModel(tableModel);

      // Widths are measured in the table's current font; the three flag-like columns get a fixed
      // width equal to their header text plus 10 pixels.
      FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
      int selectWidth = fontMetrics.stringWidth("Selected") + 10;
      int maxWriterNameWidth = fontMetrics.stringWidth("Writer");
      int maxComponentNameWidth = fontMetrics.stringWidth("Component");
      int selectableForBackupWidth = fontMetrics.stringWidth("Selectable for backup") + 10;
      int selectableForRestoreWidth = fontMetrics.stringWidth("Selectable for restore") + 10;
      int maxPathWidth = fontMetrics.stringWidth("LogicalPath") + 10;
      // setModel put a String in every cell of these three columns, so the casts hold; each column
      // is as wide as its longest text or its header.
      for (Object[] row : data) {
         maxWriterNameWidth = Math.max(maxWriterNameWidth, fontMetrics.stringWidth((String) row[COLUMN_INDEX_WRITER_NAME]));
         maxComponentNameWidth = Math.max(maxComponentNameWidth, fontMetrics.stringWidth((String) row[COLUMN_INDEX_COMPONENT_NAME]));
         maxPathWidth = Math.max(maxPathWidth, fontMetrics.stringWidth((String) row[COLUMN_INDEX_LOGICAL_PATH]));
      }
      table.getColumnModel().getColumn(COLUMN_INDEX_SELECTED_PATH).setMinWidth(selectWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_SELECTED_PATH).setMaxWidth(selectWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_WRITER_NAME).setPreferredWidth(maxWriterNameWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_COMPONENT_NAME).setPreferredWidth(maxComponentNameWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_SELECTABLE_FOR_BACKUP).setMinWidth(selectableForBackupWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_SELECTABLE_FOR_BACKUP).setMaxWidth(selectableForBackupWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_SELECTABLE_FOR_RESTORE).setMinWidth(selectableForRestoreWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_SELECTABLE_FOR_RESTORE).setMaxWidth(selectableForRestoreWidth);
      table.getColumnModel().getColumn(COLUMN_INDEX_LOGICAL_PATH).setPreferredWidth(maxPathWidth);
      table.setEnabled(true);
      scrollPane.setCursor(Cursor.getDefaultCursor());
   }

   /**
    * The returned model keeps the path and selectable arrays and the GenericVssUiModel, so edits
    * reach the controller with the right path and refresh reads inclusion from that model.
    */
   private DefaultTableModel createTableModel(GenericVssUiModel selection, boolean[] selectable, String[][] path, Object[][] data) {
      Object[] columnNames = new Object[COLUMN_COUNT];
      columnNames[COLUMN_INDEX_SELECTED_PATH] = "Selected";
      columnNames[COLUMN_INDEX_WRITER_NAME] = "Writer";
      columnNames[COLUMN_INDEX_COMPONENT_NAME] = "Component";
      columnNames[COLUMN_INDEX_SELECTABLE_FOR_BACKUP] = "Selectable for backup";
      columnNames[COLUMN_INDEX_SELECTABLE_FOR_RESTORE] = "Selectable for restore";
      columnNames[COLUMN_INDEX_LOGICAL_PATH] = "LogicalPath";
      return new DefaultTableModel(data, columnNames) {
         @Override
         public boolean isCellEditable(int row, int column) {
            // Only checkboxes in the Selected column of selectable rows can be edited; every other
            // cell is read-only.
            return column == COLUMN_INDEX_SELECTED_PATH && selectable[row];
         }

         // Boolean columns make JTable render and edit checkboxes; the String columns render as
         // text.
         @Override
         public Class getColumnClass(int column) {
            switch (column) {
            case COLUMN_INDEX_SELECTED_PATH:
               return Boolean.class;
            case COLUMN_INDEX_WRITER_NAME:
               return String.class;
            case COLUMN_INDEX_COMPONENT_NAME:
               return String.class;
            case COLUMN_INDEX_SELECTABLE_FOR_BACKUP:
               return Boolean.class;
            case COLUMN_INDEX_SELECTABLE_FOR_RESTORE:
               return Boolean.class;
            case COLUMN_INDEX_LOGICAL_PATH:
               return String.class;
            default:
               return Object.class;
            }
         }

         // The new value is not stored here: the cell changes only when refresh reads the model
         // after the controller reports success, so a rejected edit leaves the checkbox as it was.
         @Override
         public void setValueAt(Object aValue, int row, int column) {
            // Ticking includes the path; clearing removes the node from the user layer rather than
            // excluding it.
            if ((Boolean) aValue) {
               controller.include(path[row], success -> {
                  if (success) {
                     selection.include(path[row]);
                     // refresh compares every row with the model, not just the edited one.
                     this.refresh();
                  }
               });
            } else {
               controller.remove(path[row], success -> {
                  if (success) {
                     selection.remove(path[row]);
                     this.refresh();
                  }
               });
            }
         }

         // dataVector is DefaultTableModel's Vector of row Vectors; each row here was built from
         // data.
         private Vector<Object> rowAt(int index) {
            return (Vector<Object>) dataVector.get(index);
         }

         // updates the selected column from the model and notifies listeners per contiguous range of changed rows
         private void refresh() {
            int firstRow = -1;
            int lastRow = -1;
            // With rows 2, 3 and 5 changed, one event covers rows 2 to 3 and another covers row 5.
            for (int rowIndex = 0; rowIndex < path.length; rowIndex += 1) {
               Vector<Object> row = rowAt(rowIndex);
               boolean oldValue = (boolean) row.get(COLUMN_INDEX_SELECTED_PATH);
               boolean newValue = selection.isIncluded(path[rowIndex]);
               if (oldValue != newValue) {
                  row.set(COLUMN_INDEX_SELECTED_PATH, newValue);
                  if (firstRow == -1) {
                     firstRow = rowIndex;
                     lastRow = rowIndex;
                  } else if (rowIndex == lastRow + 1) {
                     lastRow = rowIndex;
                  } else {
                     fireTableChanged(new TableModelEvent(this, firstRow, lastRow, COLUMN_INDEX_SELECTED_PATH));
                     firstRow = rowIndex;
                     lastRow = rowIndex;
                  }
               }
            }
            // Closes the last run; no event fires when nothing changed.
            if (firstRow != -1) {
               fireTableChanged(new TableModelEvent(this, firstRow, lastRow, COLUMN_INDEX_SELECTED_PATH));
            }
         }
      };
   }
}
