/*
 * Restore-mode panel that shows the VSS writers of a loaded backup for selection and starts their
 * restore. loadBackup stores the backup and resets the writers controller with that backup's
 * writer list, or with an empty list when the extended info carries no VSS data. restore then
 * requires the panel to be active and a backup to be loaded. It reads the controller's selection
 * model and shows a notice when nothing is included. Otherwise it submits the restore through the
 * async request service and posts the returned task id on the shared event bus.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.vss.GenericVssUiRestoreController;
import com.jalvelio.ui.vss.GenericVssUiView;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel to allow selecting applications to restore.
 */
class ApplicationsRestorePanel implements RestoreModePanel {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ApplicationsRestorePanel.class);

	private final JFrame owner;
	private final StringResource strRes;
	private final UiImages uiImages;
	private final RestoreModel restoreModel;
	private final AsyncRequestService asyncRequestService;
	private final GenericVssUiView writersView;
	private final GenericVssUiRestoreController writersController;
	private final EventBus eventBus;

	/**
	 * Set by activate and cleared by deactivate; restore refuses to run unless it is set.
	 */
	private boolean active;
	/**
	 * Assigned only in loadBackup, so loadBackup must be called before restore.
	 */
	private Optional<BackupInfo> backupInfo;

	ApplicationsRestorePanel(JFrame owner, StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions,
			GenericVssUiRestoreController writersController, RestoreModel restoreModel, AsyncRequestService asyncRequestService,
			EventBus eventBus) {
		this.owner = owner;
		this.strRes = strRes;
		this.uiImages = uiImages;
		this.restoreModel = restoreModel;
		this.asyncRequestService = asyncRequestService;
		this.eventBus = eventBus;

		// The writers view gets a bus of its own, created here, instead of the shared bus that
		// carries RestoreStartedEvent.
		EventBus internalEventBus = new EventBus();
		writersView = new GenericVssUiView(strRes, styles, uiPreconditions, writersController, internalEventBus);
		this.writersController = writersController;
	}

	@Override
	public String getTitle() {
		return strRes.getString("ui.backup.applications.mode");
	}

	@Override
	public Icon getIcon() {
		return uiImages.getIcon(UiImage.WRITERS_MODE);
	}

	@Override
	public void activate() {
		active = true;
	}

	@Override
	public void deactivate() {
		active = false;
	}

	@Override
	public JComponent getUI() {
		return writersView.getUI();
	}

	@Override
	public void restore() {
		Preconditions.checkState(active, "must be active");
		Preconditions.checkState(backupInfo.isPresent(), "no backup loaded");

		BasicSelectionModel model = writersController.getSelectionModel();
		// Without inclusion roots nothing is selected, so the user is only told to choose and no
		// request is sent.
		if (!model.hasInclusionRoots()) {
			// Ask the user to select at least one application
			JOptionPane.showOptionDialog(
					owner,
					strRes.getString("ui.select.the.applications.you.want.to.restore"),
					strRes.getString("ui.no.applications.selected"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					new Object[] { strRes.getString("") },
					strRes.getString(""));
		}
		else {
			// Three callbacks go to the async request service: the first asks the restore model
			// for a task id, the second posts that id as a RestoreStartedEvent, and the third logs
			// a failure to start.
			asyncRequestService.doRequestForObject(
					() -> {
						return restoreModel.restoreApplications(backupInfo.orElseThrow(() -> new IllegalStateException("backupInfo required")), model);
					},
					taskId -> {
						eventBus.post(new RestoreStartedEvent(taskId));
					},
					e -> {
						LOGGER.error("restore failed to start", e);
					});
		}
	}

	@Override
	public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
		this.backupInfo = Optional.of(backupInfo);
		final List<GenericVssWriterModel> writers;
		// A backup without VSS details still resets the controller, with an empty list, so the
		// previous backup's writers are replaced.
		if (backupInfoExtended.getVss().isPresent()) {
			GenericVssTransferModel vss = backupInfoExtended.getVss().orElseThrow(() -> new IllegalStateException("vss info required"));
			writers = vss.getWriters();
		}
		else {
			writers = Collections.emptyList();
		}
		writersController.reset(writers);
	}

}
