/*
 * Holds the writer list and a layered selection editor, and answers whether a path is included,
 * using a selection model built from the editor on demand. Each edit changes only the user layer
 * and drops the cached model, so the next query rebuilds it from the edited layers.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;

import java.util.List;

class GenericVssUiModel {
   private final TreePathFactory treePathFactory;

   private final List<GenericVssWriterModel> writers;

   private final BasicLayeredSelectionModelEditor selectionModelEditor;

   /**
    * Cache of the editor's last build; null means stale, and getSelectionModel then rebuilds it.
    */
   private BasicSelectionModel selectionModel;

   GenericVssUiModel(TreePathFactory treePathFactory, List<GenericVssWriterModel> writers,
         BasicLayeredSelectionModelEditor selectionModelEditor) {
      Preconditions.checkNotNull(treePathFactory, "treePathFactory");
      Preconditions.checkNotNull(writers, "writers");
      Preconditions.checkNotNull(selectionModelEditor, "selectionModelEditor");
      this.treePathFactory = treePathFactory;
      this.writers = writers;
      this.selectionModelEditor = selectionModelEditor;
   }

   /**
    * Returns the list itself; the view sorts it in place.
    */
   List<GenericVssWriterModel> getWriters() {
      return writers;
   }

   public BasicSelectionModel getSelectionModel() {
      BasicSelectionModel selectionModel = this.selectionModel;
      if (selectionModel == null) {
         selectionModel = selectionModelEditor.build();
         this.selectionModel = selectionModel;
      }
      return selectionModel;
   }

   /**
    * Only InclusionResult.Yes counts as included; every other result reads as false in the table.
    */
   boolean isIncluded(String[] path) {
      return getSelectionModel().isIncluded(new SelectionNode(treePathFactory.create(path))) == InclusionResult.Yes;
   }

   public void include(String[] path) {
      selectionModelEditor.getLayerEditor(Authority.User).includeNode(treePathFactory.create(path));
      // Without clearing the cache, isIncluded would keep answering from the model as it was
      // before the edit.
      this.selectionModel = null;
   }

   public void remove(String[] path) {
      selectionModelEditor.getLayerEditor(Authority.User).removeNode(treePathFactory.create(path));
      this.selectionModel = null;
   }

   public void exclude(String[] path) {
      selectionModelEditor.getLayerEditor(Authority.User).excludeNode(treePathFactory.create(path));
      this.selectionModel = null;
   }
}
