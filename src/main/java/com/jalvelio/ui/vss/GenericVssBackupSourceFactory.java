package com.jalvelio.ui.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds views for the backup side; the view starts disabled with a wait cursor until loadModel
 * delivers a model to setModel, or reports to the view that it failed.
 */
@Component
public class GenericVssBackupSourceFactory {
   private final StringResource strRes;

   private final UiStyles styles;

   private final UiPreconditions uiPreconditions;

   private final EventBus eventBus;

   private final GenericVssUiController controller;

   @Autowired
   public GenericVssBackupSourceFactory(StringResource strRes, UiStyles styles,
         UiPreconditions uiPreconditions,
         EventBus eventBus,
         GenericVssUiBackupController controller) {
      this.strRes = strRes;
      this.styles = styles;
      this.uiPreconditions = uiPreconditions;
      this.eventBus = eventBus;
      this.controller = controller;
   }

   public GenericVssUiView create(GenericVssTransferModel model) {
      GenericVssUiView view = new GenericVssUiView(
            strRes,
            styles,
            uiPreconditions,
            controller,
            eventBus);
      this.controller.loadModel(view::setModel);
      return view;
   }

}
