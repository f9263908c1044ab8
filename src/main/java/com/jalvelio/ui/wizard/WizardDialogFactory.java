/*
 * Spring component that builds wizard dialog content. It resolves the title through the injected
 * StringResource and hands the shared images and action factory, together with the caller's style
 * and page factory, to a new WizardUI.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WizardDialogFactory {
   private final StringResource strRes;
   private final UiImages uiImages;
   private final WizardActionFactory wizardActionFactory;

   @Autowired
   public WizardDialogFactory(final StringResource strRes, final UiImages uiImages, final WizardActionFactory wizardActionFactory) {
      this.strRes = strRes;
      this.uiImages = uiImages;
      this.wizardActionFactory = wizardActionFactory;
   }

   /**
    * Each call returns a new WizardUI whose first page has already been created.
    */
   public WizardContentView createWizard(UiText title, UiStyles.WizardStyle style, PageFactory pageFactory) {
      return new WizardUI(title.toText(strRes), wizardActionFactory, uiImages, style, pageFactory);
   }
}
