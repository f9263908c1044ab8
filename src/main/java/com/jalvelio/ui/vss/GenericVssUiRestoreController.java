/*
 * Restore-side controller that keeps its model locally instead of calling a server. Edits apply
 * straight to the model, and each handler is called at once with true or with the model. reset
 * swaps in a new writer list with a fresh editor and pushes it to the view if one is set;
 * getSelectionModel exposes the current choices.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.vss.GenericVssWriterComponentModel;
import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenericVssUiRestoreController implements GenericVssUiController {
   private final TreePathFactory treePathFactory;

   private GenericVssUiModel model;

   /**
    * Empty until the view's constructor calls setView, so a reset before then only replaces the
    * model.
    */
   private Optional<GenericVssUiView> view = Optional.empty();

   @Autowired
   public GenericVssUiRestoreController(TreePathFactory treePathFactory) {
      this.treePathFactory = treePathFactory;
      // Starts with no writers, so a view that loads before any reset shows an empty table.
      this.model = new GenericVssUiModel(
            treePathFactory,
            Collections.emptyList(),
            new BasicLayeredSelectionModelEditor());
   }

   @Override
   public void setView(GenericVssUiView view) {
      this.view = Optional.of(view);
   }

   @Override
   public void loadModel(Consumer<GenericVssUiModel> consumer) {
      consumer.accept(model);
   }

   @Override
   public void include(String[] path, Consumer<Boolean> responseHandler) {
      this.model.include(path);
      responseHandler.accept(true);
   }

   @Override
   public void exclude(String[] path, Consumer<Boolean> responseHandler) {
      this.model.exclude(path);
      responseHandler.accept(true);
   }

   @Override
   public void remove(String[] path, Consumer<Boolean> responseHandler) {
      this.model.remove(path);
      responseHandler.accept(true);
   }

   public BasicSelectionModel getSelectionModel() {
      return this.model.getSelectionModel();
   }

   public void reset(List<GenericVssWriterModel> writers) {
      Preconditions.checkNotNull(writers, "writers");
      this.model = new GenericVssUiModel(
            treePathFactory,
            writers,
            new BasicLayeredSelectionModelEditor());
      // The view sorts and redraws from the new model; earlier choices are dropped along with the
      // old editor.
      this.view.ifPresent(v -> v.setModel(this.model));
   }

   @Override
   public boolean isSelectable(GenericVssWriterComponentModel component) {
      return component.isSelectableForRestore();
   }

   @Override
   public void checkFileVssEnabled(Consumer<Boolean> successHandler, Consumer<Throwable> errorHandler) {
      // Always reports enabled, so the restore view never shows the warning banner.
      successHandler.accept(true);
   }
}
