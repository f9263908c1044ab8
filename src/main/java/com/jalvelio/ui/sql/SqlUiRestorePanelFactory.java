/*
 * Holds the shared dependencies for SQL restore panels, which Spring injects, and builds a new
 * panel for each owner frame. Every panel it creates receives the same controller, restore model,
 * request service, event bus, strings, styles, images and preconditions, so the owner frame is the
 * only difference between panels.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModel;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiRestorePanelFactory {
  private final StringResource strRes;
  private final UiStyles styles;
  private final UiImages uiImages;
  private final UiPreconditions uiPreconditions;
  private final SqlUiServerRestoreController sqlRestoreUiController;
  private final RestoreModel restoreModel;
  private final AsyncRequestService asyncRequestService;
  private final EventBus eventBus;

  @Autowired
  public SqlUiRestorePanelFactory(
      StringResource strRes,
      UiStyles styles,
      UiImages uiImages,
      UiPreconditions uiPreconditions,
      SqlUiServerRestoreController sqlRestoreUiController,
      RestoreModel restoreModel,
      AsyncRequestService asyncRequestService,
      EventBus eventBus) {
    this.strRes = strRes;
    this.styles = styles;
    this.uiImages = uiImages;
    this.uiPreconditions = uiPreconditions;
    this.sqlRestoreUiController = sqlRestoreUiController;
    this.restoreModel = restoreModel;
    this.asyncRequestService = asyncRequestService;
    this.eventBus = eventBus;
  }

  /**
   * Each call builds a new panel and view but reuses the single controller, so loading a backup
   * into one panel resets the controller that every created panel uses.
   */
  public SqlUiRestorePanel create(JFrame owner) {
    return new SqlUiRestorePanel(
        owner,
        strRes,
        styles,
        uiImages,
        uiPreconditions,
        sqlRestoreUiController,
        restoreModel,
        asyncRequestService,
        eventBus);
  }
}
