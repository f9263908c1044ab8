/*
 * Runs the connect-account task with an indeterminate progress bar and then moves the wizard
 * forward by itself. onEnter disables Next, Cancel and Back, sets the label text for either
 * reconnect or create, shows a wait cursor, attaches a GenericTaskProgressView and executes the
 * request. onTaskStarted creates the progress model from the task id. On success the summary model
 * is filled in and the task log is loaded; on error the error text is recorded and the log is
 * loaded. Whether a log load completes or fails, the wizard advances through controller.next().
 * The cursor is restored when task control completes, and going back is not allowed.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.tasks.ConnectAccountSuccess;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.tasks.TaskLogModel;
import com.jalvelio.ui.tasks.TaskLogModelEntry;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.jalvelio.ui.tasks.TaskLogViewerBuilder;
import com.jalvelio.ui.wizard.WizardController;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.Cursor;
import java.awt.LayoutManager;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AccountProgressPage extends WizardPage {
	private static final Logger LOGGER = LoggerFactory.getLogger(AccountProgressPage.class);
	private final StringResource stringResource;
	private final ByteSizeFormatter byteSizeFormatter;
	private final Supplier<AccountSummaryModel> accountSummaryModelSupplier;
	private final Supplier<AccountTypeModel> accountTypeModelSupplier;
	private final Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>> taskControlAttacherSupplier;
	private final Supplier<ConnectAccountRequest> connectAccountRequestSupplier;
	private final ProgressPanel progressPanel;
	private final TaskLogModel taskLogModel;
	/**
	 * Stays null until onTaskStarted, so getData and the log callbacks depend on the task having
	 * started.
	 */
	private AccountProgressModel accountProgressModel;
	/**
	 * Holds the value setWizardCursor returned when the wait cursor was set;
	 * onTaskControlCompleted passes it back.
	 */
	private Cursor cursorOnEnter;


	AccountProgressPage(StringResource stringResource, ByteSizeFormatter byteSizeFormatter,
						TaskLogModelFactory taskLogModelFactory, Supplier<AccountSummaryModel> accountSummaryModelSupplier,
						Supplier<AccountTypeModel> accountTypeModelSupplier,
						Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>> taskControlAttacherSupplier,
						Supplier<ConnectAccountRequest> connectAccountRequestSupplier, ProgressPanel progressPanel) {
		super(stringResource.getString("ui.wizard.backup.account.progress.title"));
		this.stringResource = stringResource;
		this.byteSizeFormatter = byteSizeFormatter;

		// Only entries at WARN and above are loaded. A failed load goes to the same callback as a
		// completed one for the task's outcome, so the wizard still moves on.
		taskLogModel = taskLogModelFactory.create()
				.clearViewBeforeLoad()
				.setTaskLogLevel(TaskLogLevel.WARN)
				.whenLoadingFailed(() -> {
					// A non-null error means onTaskError ran, so a failed load still takes the
					// error path and does not advance as though the task had succeeded.
					String taskError = accountProgressModel.getAccountTaskError();
					if (taskError != null) {
						onTaskLogViewerLoadCompleteAfterError(taskError);
					} else {
						onTaskLogViewerLoadComplete();
					}
				});
		this.accountSummaryModelSupplier = accountSummaryModelSupplier;
		this.accountTypeModelSupplier = accountTypeModelSupplier;
		this.taskControlAttacherSupplier = taskControlAttacherSupplier;
		this.connectAccountRequestSupplier = connectAccountRequestSupplier;
		this.progressPanel = progressPanel;
		setLayout(new MigLayout("fillx"));
		add(progressPanel, "growx");
	}

	@Override
	public AccountProgressModel getData() {
		return accountProgressModel;
	}

	/**
	 * Going back is not allowed once the task has been sent.
	 */
	@Override
	public boolean supportsReverseTraversal() {
		return false;
	}

	/**
	 * The loaded log is attached only when it holds entries; the wizard advances either way.
	 */
	private void onTaskLogViewerLoadComplete() {
		if (taskLogModel.hasLogEntries()) {
			accountProgressModel.setTaskLogModel(taskLogModel);
		}
		getController().next();
	}

	/**
	 * If the log has no entries, a one-entry model is built instead, holding an ERROR entry with
	 * the task's message. For example, a failed connect with an empty log still shows its error
	 * text as a single list item.
	 */
	private void onTaskLogViewerLoadCompleteAfterError(String errorMessage) {
		if (taskLogModel.hasLogEntries()) {
			accountProgressModel.setTaskLogModel(taskLogModel);
		} else {
			accountProgressModel.setTaskLogModel(new TaskLogViewerBuilder.Model() {
				// The field initializer builds the list model once, and addView puts that same
				// model into every list passed to it.
				ListModel<TaskLogModelEntry> model = createListModelFromError();
				private ListModel<TaskLogModelEntry> createListModelFromError() {
					DefaultListModel<TaskLogModelEntry> model = new DefaultListModel<>();
					TaskLogEntry entry = new TaskLogEntry();
					entry.setLevel(TaskLogLevel.ERROR);
					entry.setMessage(errorMessage);
					model.addElement(new TaskLogModelEntry(stringResource, entry));
					return model;
				}

				@Override
				public void addView(JList<TaskLogModelEntry> logList) {
					logList.setModel(model);
				}
			});
		}
		getController().next();
	}

    /**
     * Keeps a reference to its label so update can change the text after the panel is laid out.
     */
    static class ProgressPanel extends JPanel {
		private final StringResource stringResource;
		private final JLabel progressLabel;
		ProgressPanel(LayoutManager layoutManager, StringResource stringResource, JLabel progressLabel) {
			super(layoutManager);
			this.stringResource = stringResource;
			this.progressLabel = progressLabel;
		}

		void update(AccountTypeModel typeModel) {
			if (typeModel.isReconnect()) {
				progressLabel.setText(stringResource.getString("ui.wizard.backup.account.progress.reconnect"));
			} else {
				progressLabel.setText(stringResource.getString("ui.wizard.backup.account.progress.create"));
			}
		}

		private static class Builder {
			private final StringResource stringResource;
			private final ComponentFactory componentFactory;
			private final UiStyles.WizardStyle wizardStyle;
			Builder(StringResource stringResource, UiStyles.WizardStyle wizardStyle) {
				this.stringResource = stringResource;
				this.componentFactory = new ComponentFactory(stringResource);
				this.wizardStyle = wizardStyle;
			}
			ProgressPanel create() {
				JLabel progressLabel = createProgressLabel();
				// Components flow top to bottom, a 20 px gap comes before the first row, and the
				// label and the bar take one row each.
				ProgressPanel panel = new ProgressPanel(new MigLayout("flowy, fillx", "", "20[][]"), stringResource, progressLabel);
				panel.add(progressLabel, "growx");
				JProgressBar progressBar = componentFactory.progressBar(wizardStyle.getProgressBarStyle());
				// The bar is indeterminate because the callbacks report only start, success and
				// error, with no percentage.
				progressBar.setIndeterminate(true);
				panel.add(progressBar, "growx");
				return panel;
			}
			private JLabel createProgressLabel() {
				JLabel label = new JLabel();
				label.setFont(wizardStyle.getHeadingFont());
				label.setHorizontalAlignment(SwingConstants.CENTER);
				return label;
			}
		}
	}

	@Override
	public void onEnter(List<WizardPage> path) {
		WizardController controller = getController();
		// All three buttons are disabled, so the user cannot leave or cancel while the task runs;
		// the page advances itself through controller.next().
		controller.getNextBtn().setEnabled(false);
		controller.getCancelBtn().setEnabled(false);
		controller.getBackBtn().setEnabled(false);
		progressPanel.update(accountTypeModelSupplier.get());
		cursorOnEnter = controller.setWizardCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		taskControlAttacherSupplier.get().attach(new GenericTaskProgressView() {
			@Override
			public void onTaskStarted(String taskId) {
				accountProgressModel = AccountProgressModel.withTaskId(taskId).create();
			}

			@Override
			public void onTaskSuccess(TaskSuccessResult result) {
				try {
					// If the result is not a ConnectAccountSuccess, the summary model is left
					// unchanged, a localized message is logged and the error path runs instead.
					ConnectAccountSuccess connectAccountSuccess = (ConnectAccountSuccess)result;
					AccountSummaryModel summaryModel = accountSummaryModelSupplier.get();
					long limit = connectAccountSuccess.getAccountLimit();
					// The byte limit is turned into display text by ByteSizeFormatter before it is
					// stored.
					summaryModel.setLimit(byteSizeFormatter.format(limit));
					summaryModel.setRegistered(connectAccountSuccess.isAccountRegistered());
					summaryModel.setCompleted(true);
					accountProgressModel.setAccountTaskSuccess();
					// The progress model is marked successful before the load starts, so
					// whenLoadingFailed finds no error and still advances as a success.
					taskLogModel.load(accountProgressModel.getTaskId(), AccountProgressPage.this::onTaskLogViewerLoadComplete);

				} catch (ClassCastException exception) {
					String errorMessage = stringResource.getString("ui.wizard.backup.account.progress.error.unexpected.type");
					LOGGER.error(errorMessage, exception);
					onTaskError(errorMessage);
				}
			}

			@Override
			public void onTaskError(String errorString) {
				// The error is recorded before loading, so both the load callback and
				// whenLoadingFailed take the error path.
				accountProgressModel.setAccountTaskError(errorString);

				taskLogModel.load(accountProgressModel.getTaskId(), () -> onTaskLogViewerLoadCompleteAfterError(errorString));
			}

			@Override
			public OnTaskControlCompletedResult onTaskControlCompleted() {
				controller.setWizardCursor(cursorOnEnter);
				// After restoring the cursor, the view asks to stop receiving further task events.
				return OnTaskControlCompletedResult.STOP_OBSERVING;
			}
			@Override
			public void onTaskControlInitiated() {
				//empty
			}
		}).execute(connectAccountRequestSupplier.get());
	}
	@Override
	public void onExit(List<WizardPage> path) {
		WizardController controller = getController();
		// Next gets the controller's own action back.
		controller.getNextBtn().setAction(getController().getNextAction());
	}

	/**
	 * Each page gets a newly built ProgressPanel, so its label and progress bar are never shared
	 * between page instances.
	 */
	static class Creator implements WizardPageCreator {
		private final StringResource stringResource;
		private final UiStyles.WizardStyle wizardStyle;
		private final ByteSizeFormatter byteSizeFormatter;
		private final TaskLogModelFactory taskLogModelFactory;
		private final Supplier<AccountSummaryModel> accountSummaryModelSupplier;
		private final Supplier<AccountTypeModel> accountTypeModelSupplier;
		private final Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>> taskControlAttacherSupplier;
		private final Supplier<ConnectAccountRequest> connectAccountRequestSupplier;

		Creator(StringResource stringResource, UiStyles.WizardStyle wizardStyle, ByteSizeFormatter byteSizeFormatter,
				TaskLogModelFactory taskLogModelFactory, Supplier<AccountSummaryModel> accountSummaryModelSupplier,
				Supplier<AccountTypeModel> accountTypeModelSupplier,
				Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>> taskControlAttacherSupplier,
				Supplier<ConnectAccountRequest> connectAccountRequestSupplier) {
			this.stringResource = stringResource;
			this.wizardStyle = wizardStyle;
			this.taskLogModelFactory = taskLogModelFactory;
			this.byteSizeFormatter = byteSizeFormatter;
			this.accountSummaryModelSupplier = accountSummaryModelSupplier;
			this.accountTypeModelSupplier = accountTypeModelSupplier;
			this.taskControlAttacherSupplier = taskControlAttacherSupplier;
			this.connectAccountRequestSupplier = connectAccountRequestSupplier;
		}

		@Override
		public WizardPage createWizardPage() {
			return new AccountProgressPage(stringResource, byteSizeFormatter, taskLogModelFactory,
					accountSummaryModelSupplier,accountTypeModelSupplier, taskControlAttacherSupplier,
					connectAccountRequestSupplier, new ProgressPanel.Builder(stringResource, wizardStyle).create());
		}
	}
}
