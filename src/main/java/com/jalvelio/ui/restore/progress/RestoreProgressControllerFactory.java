/*
 * Spring component that builds one restore progress dialog and its controller per create() call
 * and wires them to each other. It holds the injected string resources, styles, warning image,
 * byte size, speed and elapsed-time formatters, the UI event service and the REST task-events
 * controller, and passes each one on to the dialog or to the controller. The controller takes the
 * dialog as its view in its constructor, so the dialog is built first and gets its controller
 * afterwards. Callers receive only the controller.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreProgressControllerFactory {
    private final StringResource strRes;
    private final UiStyles styles;
    private final UIEventService uiEventService;
    private final UiImages uiImages;
    private final ByteSizeFormatter byteSizeFormatter;
    private final ByteSpeedFormatter byteSpeedFormatter;
    private final CompactElapsedTimeFormatter compactElapsedTimeFormatter;
    private final RestTaskProgressEventsController taskProgressController;

    @Autowired
    public RestoreProgressControllerFactory(StringResource strRes,
                                            UiStyles styles,
                                            UIEventService uiEventService,
                                            UiImages uiImages,
                                            ByteSizeFormatter byteSizeFormatter,
                                            ByteSpeedFormatter byteSpeedFormatter,
                                            CompactElapsedTimeFormatter compactElapsedTimeFormatter,
                                            RestTaskProgressEventsController taskProgressController) {
        this.strRes = strRes;
        this.styles = styles;
        this.uiEventService = uiEventService;
        this.uiImages = uiImages;
        this.byteSizeFormatter = byteSizeFormatter;
        this.byteSpeedFormatter = byteSpeedFormatter;
        this.compactElapsedTimeFormatter = compactElapsedTimeFormatter;
        this.taskProgressController = taskProgressController;
    }

    /**
     * Each call makes a new modal dialog owned by the given frame, with the warning image as its
     * issue icon.
     */
    public RestoreProgressController create(@SuppressWarnings("SameParameterValue") JFrame owner) {
        RestoreProgressDialog view = new RestoreProgressDialog(
                owner,
                uiImages.warn(),
                strRes,
                styles,
                byteSizeFormatter,
                byteSpeedFormatter,
                compactElapsedTimeFormatter);

        RestoreProgressController progressController = new RestoreProgressController(view, uiEventService, taskProgressController);
        // This back-reference must be set before the dialog is used, because its button and close
        // handlers call the controller directly.
        view.setController(progressController);

        return progressController;
    }
}
