/*
 * Spring component that, per call, builds one backup progress dialog with its controller and
 * throttle parts, wiring them from services injected once at construction. The throttle UI is
 * shared by the panel and the throttle controller; the throttle controller is shared by the panel
 * and the progress controller; the injected task progress events controller is passed to every
 * progress controller created.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.progress.throttle.BackupThrottleController;
import com.jalvelio.ui.progress.throttle.ThrottleUi;
import com.jalvelio.ui.rest.RestEndPoint;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Builds a new dialog and controller for each call. The shared formatters and services are
 * injected once.
 */
@Component
public class BackupProgressControllerFactory
{
  private final UiStyles styles;
  private final UiImages uiImages;
  private final StringResource strRes;
  private final UIEventService uiEventService;
  private final ByteSizeFormatter byteSizeFormatter;
  private final ByteSpeedFormatter byteSpeedFormatter;
  private final CompactElapsedTimeFormatter compactElapsedTimeFormatter;
  /**
   * Injected once, so every controller made by create receives this same events controller
   * instance.
   */
  private final RestTaskProgressEventsController taskProgressController;
  private final RestTemplate restTemplate;
  private final RestEndPoint restEndPoint;

  @Autowired
  public BackupProgressControllerFactory(StringResource strRes,
                                         UiStyles styles,
                                         UIEventService uiEventService,
                                         UiImages uiImages,
                                         ByteSizeFormatter byteSizeFormatter,
                                         ByteSpeedFormatter byteSpeedFormatter,
                                         CompactElapsedTimeFormatter compactElapsedTimeFormatter,
                                         RestTaskProgressEventsController taskProgressController,
                                         RestTemplate restTemplate,
                                         RestEndPoint restEndPoint)
  {
    this.styles = styles;
    this.uiImages = uiImages;
    this.strRes = strRes;
    this.uiEventService = uiEventService;
    this.byteSizeFormatter = byteSizeFormatter;
    this.byteSpeedFormatter = byteSpeedFormatter;
    this.compactElapsedTimeFormatter = compactElapsedTimeFormatter;
    this.taskProgressController = taskProgressController;
    this.restTemplate = restTemplate;
    this.restEndPoint = restEndPoint;
  }

  /**
   * Nothing is cached between calls, so two calls yield two independent dialogs that share only
   * the injected services and formatters.
   */
  public BackupProgressController create(JFrame owner)
  {
    // This one throttle UI goes to both the throttle controller and the panel, so the panel lays
    // out the same throttle panel that the controller drives.
    ThrottleUi throttleUi = new ThrottleUi(byteSpeedFormatter, strRes);
    // The same throttle controller is handed to the panel, whose sent speed heading opens it, and
    // to the progress controller, which sets its task id on progress and clears it on success,
    // cancel or failure.
    BackupThrottleController throttleController = new BackupThrottleController(restTemplate, restEndPoint, throttleUi);
    // The warning icon is used as the issue icon.
    BackupProgressUI ui = new BackupProgressUI(uiImages.warn(),
                                               strRes,
                                               styles,
                                               byteSizeFormatter,
                                               byteSpeedFormatter,
                                               compactElapsedTimeFormatter,
                                               throttleUi,
                                               throttleController);
    // The dialog is owned by the given frame and wraps the panel built above.
    BackupProgressDialog view = new BackupProgressDialog(owner, strRes, ui);
    BackupProgressController controller =
        new BackupProgressController(view, uiEventService, taskProgressController, throttleController);
    // View and controller refer to each other, so the controller is set only after both exist. The
    // dialog's callbacks call the controller, so it must not be shown before this line.
    view.setController(controller);
    // The dialog is reached only through this controller and its view.
    return controller;
  }

}
