/*
 * Spring component that holds the shared services a rollup progress window needs and, on each
 * create call, builds a fresh modal dialog and its controller. The dialog and controller reference
 * each other. The controller is constructed with the view, and the back-reference is set
 * afterwards through setController.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RollupProgressControllerFactory {

	private final StringResource strRes;
	private final UiStyles styles;
	private final UIEventService uiEventService;
	private final UiImages uiImages;
	private final ByteSizeFormatter byteSizeFormatter;
	private final ByteSpeedFormatter byteSpeedFormatter;
	private final CompactElapsedTimeFormatter compactElapsedTimeFormatter;
	/**
	 * The shared task events controller handed to each controller created here.
	 */
	private final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressController;

	@Autowired
	public RollupProgressControllerFactory(StringResource strRes, UiStyles styles, UIEventService uiEventService, UiImages uiImages, ByteSizeFormatter byteSizeFormatter, ByteSpeedFormatter byteSpeedFormatter, CompactElapsedTimeFormatter compactElapsedTimeFormatter, TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressController) {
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
	 * Each call returns a new dialog/controller pair owned by the given frame; nothing is cached
	 * between calls.
	 */
	public RollupProgressController create(JFrame owner) {
		// The warning image serves as the dialog's issue icon, and the owner frame is the modal
		// parent and the centring reference.
		RollupProgressDialog view = new RollupProgressDialog(owner, uiImages.warn(), strRes, styles, byteSizeFormatter, byteSpeedFormatter, compactElapsedTimeFormatter);
		RollupProgressController progressController = new RollupProgressController(view, uiEventService, taskProgressController);
		// Must run before the dialog is used, since its button handlers and window-close handler
		// call the controller directly.
		view.setController(progressController);
		return progressController;
	}

}
