/*
 * Exchange tree view for backup: it passes strings, images, styles and thread checks to
 * ExchangeUiView unchanged and binds that base to ExchangeUiBackupController, so tree actions in
 * this view go through the backup service.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiBackupView extends ExchangeUiView {

  @Autowired ExchangeUiBackupView(
      StringResource strRes,
      UiImages uiImages,
      UiStyles styles,
      UiPreconditions uiPreconditions,
      ExchangeUiBackupController controller) {

    super(
        strRes,
        uiImages,
        styles,
        uiPreconditions,
        controller);
  }
}
