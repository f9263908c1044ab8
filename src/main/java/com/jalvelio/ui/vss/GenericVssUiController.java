/*
 * Contract the view drives. The view calls setView from its constructor, then loads the model,
 * sends path edits with a success callback, asks which components are selectable, and runs the
 * file-VSS check behind its banner.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.dto.vss.GenericVssWriterComponentModel;

import java.util.function.Consumer;

public interface GenericVssUiController {

   void setView(GenericVssUiView view);

   void loadModel(Consumer<GenericVssUiModel> consumer);

   void include(String[] path, Consumer<Boolean> responseHandler);

   void exclude(String[] path, Consumer<Boolean> responseHandler);

   void remove(String[] path, Consumer<Boolean> responseHandler);

   boolean isSelectable(GenericVssWriterComponentModel component);

   void checkFileVssEnabled(Consumer<Boolean> successHandler, Consumer<Throwable> errorHandler);
}
