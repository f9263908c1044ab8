/*
 * Shows a combo box of backups grouped under bold headings and fills it through a two-stage
 * background check. refresh() disables the controls and runs AccountEnabledWorker, whose outcome
 * setAccountStatus handles; only the OK outcome starts ListBackupsWorker, which polls a
 * restore-model task until it completes. A failed result goes to handleErrorResult, which maps
 * exit codes to account handlers. A successful one goes to rebuildBackupsModel, which sorts and
 * groups the backups, installs a model that steps over headings, and reselects the previous backup
 * or a default. The refresh button's enabled state marks a refresh in progress, and active and
 * loaded track whether a reload is owed when the panel is next shown.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.GetBackupDatesSuccess;
import com.jalvelio.dto.tasks.PayloadType;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.rollup.progress.RollupCompletedEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Instances of this class have an owning UI thread. All public methods should
 * run on this owning thread.
 *
 */
class BackupChooserPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupChooserPanel.class);
	
	/**
	 * Exit codes of a failed listing task that handleErrorResult sends to the not-set-up and
	 * disabled handlers; every other code is handled as a general account error.
	 */
	private static final int ACCOUNT_NOT_SETUP = 22;
	private static final int ACCOUNT_DISABLED = 24;
	private final JFrame owner;
	private JPanel panel;
	/**
	 * Elements are a mix of Delimiter headings and BackupInfo entries, hence the Object element
	 * type.
	 */
	private JComboBox<Object> backupsComboBox;
	private final UiPreconditions uiPreconditions;
	private final UiImages uiImages;
	private final RestoreModel restoreModel;
	private final StringResource strRes;
	private final AbstractAction setupWizardAction;
	private final BackupChooserCallback chooserCallback;
	/**
	 * Group headings are built once and reused across rebuilds; Delimiter has no equals override,
	 * so model lookups such as getIndexOf match them by identity.
	 */
	private final Delimiter localCopyDelimiter;
	private final Delimiter onlineDelimiter;
	private final Delimiter snapshotsDelimiter;
	private final Delimiter archivedDelimiter;
	private final Delimiter pendingDelimiter;
	
	private JButton refreshButton;
	/**
	 * Set only while a listing task runs; setAccountStatus requires it to be null before starting
	 * one, and both completion paths reset it.
	 */
	private ListBackupsWorker listBackupsWorker = null;
	
	/**
	 * True while the panel is shown; when false, invalidating calls only clear loaded so that the
	 * next activate() reloads.
	 */
	private boolean active;
	private boolean loaded;
	/**
	 * Last backup reported to the callback: it suppresses repeated selection events and is
	 * reselected after a rebuild. It is cleared whenever the list is replaced by a message.
	 */
	private BackupInfo activeBackup;
	/**
	 * Re-entrancy guards that stay set while the modal dialogs below are open, because a modal
	 * dialog keeps dispatching UI events and another refresh could reach the same handler.
	 */
	private boolean handleAccountNotSetup;
	private boolean handleAccountDisabled;
	
	/**
	 * Non-selectable entry, used both as a group heading and as the single message entry shown
	 * while loading or after an error.
	 */
	private static class Delimiter {
		private final String name;

		Delimiter(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * The combo box starts disabled, showing only the loading heading. Registering on the event
	 * bus comes last, so rollupCompleted cannot run before the components exist.
	 */
	BackupChooserPanel(JFrame owner, UiPreconditions preconditions, UiImages uiImages, RestoreModel restoreModel, 
			StringResource strRes, AbstractAction setupWizardAction, BackupChooserCallback chooserCallback,
			EventBus eventBus) {
		this.owner = owner;
		this.uiPreconditions = preconditions;
		this.uiImages = uiImages;
		this.restoreModel = restoreModel;
		this.strRes = strRes;
		this.setupWizardAction = setupWizardAction;
		this.chooserCallback = chooserCallback;
		
		Delimiter loadingDelimiter = new Delimiter(strRes.getString("ui.loading"));
		this.localCopyDelimiter = new Delimiter(strRes.getString("ui.local"));
		this.onlineDelimiter = new Delimiter(strRes.getString("ui.online"));
		this.snapshotsDelimiter = new Delimiter(strRes.getString("ui.snapshots"));
		this.archivedDelimiter = new Delimiter(strRes.getString("ui.archived"));
		this.pendingDelimiter = new Delimiter(strRes.getString("ui.pending"));
		BackupInfo protoDisplayValue = createPrototypeInfo();
		
		createComboBox(loadingDelimiter, protoDisplayValue);
		createRefreshButton(strRes);
		createPanel(strRes);
		eventBus.register(this);
	}

	/**
	 * Long.MAX_VALUE millis falls in a year with far more digits than any real backup date, so the
	 * formatted prototype is wider. Its PENDING type also gives it an icon, which counts toward
	 * the width.
	 */
	private BackupInfo createPrototypeInfo() {
		BackupInfo prototypeBackupInfo = new BackupInfo();
		prototypeBackupInfo.setDate(Instant.ofEpochMilli(Long.MAX_VALUE));
		prototypeBackupInfo.setPath("");
		prototypeBackupInfo.setPayloadType(PayloadType.FULL);
		prototypeBackupInfo.setType(BackupType.PENDING);
		return prototypeBackupInfo;
	}

	private void createRefreshButton(StringResource strRes) {
		refreshButton = new JButton(strRes.getString("ui.refresh"));
		refreshButton.addActionListener(l -> refresh());
	}

	private void createPanel(StringResource strRes) {
		this.panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		this.panel.add(new JLabel(strRes.getString("ui.choose.backup")));
		this.panel.add(backupsComboBox);
		this.panel.add(refreshButton);
	}

	/**
	 * The given delimiter is both the only element and the selection, so the closed box shows its
	 * text until a real list is loaded.
	 */
	private void createComboBox(Delimiter delimiter, BackupInfo protoDisplayValue) {
		this.backupsComboBox = new JComboBox<>(new Object[] {delimiter});
		this.backupsComboBox.setEnabled(false);
		this.backupsComboBox.setSelectedItem(delimiter);
		// this allows the combo-box to size itself.
		// It has to be bigger than any 'real' data.
		this.backupsComboBox.setPrototypeDisplayValue(protoDisplayValue);
		
		BackupListCellRenderer renderer = new BackupListCellRenderer(this.uiImages);
		this.backupsComboBox.setRenderer(renderer);
		this.backupsComboBox.addItemListener(createComboItemListener());
		this.backupsComboBox.addKeyListener(createComboKeyListener());
		this.backupsComboBox.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Each time the popup opens, the renderer is asked to scroll one row above the
				// selection into view, so the heading above the selected backup is visible too.
				renderer.setEnsurePreviousIndexVisible(true);
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * Up-arrow skips over headings. With items [Local, L1, Online, O1] and O1 at index 3 selected,
	 * item 2 is a heading, so index 1 (L1) is selected. The event is consumed so the default
	 * handler does not move the selection again. Index 0 is always a heading, so indexes 0 and 1
	 * return early. Moving down onto a heading is handled by the model's setSelectedItem override
	 * instead.
	 */
	private KeyAdapter createComboKeyListener() {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					int selectedIndex = backupsComboBox.getSelectedIndex();
					if (selectedIndex <= 1) return;
					if (backupsComboBox.getItemAt(selectedIndex -1) instanceof Delimiter) {
						backupsComboBox.setSelectedIndex(selectedIndex -2);
						e.consume();
					}
				}
			}
		};
	}

	/**
	 * Reports each newly selected backup once. Reselecting an equal backup, as selectBackup does
	 * after a rebuild, returns early and does not call the callback again.
	 */
	private ItemListener createComboItemListener() {
		return e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				BackupInfo item = (BackupInfo) e.getItem();
				if (Objects.equals(activeBackup, item)) {
					return;
				}
				LOGGER.debug("New active backup: {} - {}", item.getDate(), item.getType());
				activeBackup = item;
				chooserCallback.backupSelected(item);
			}
		};
	}
	
	public JComponent getUI() {
		return panel;
	}
	
	/**
	 * The loading message and callback appear only when nothing was selected before, so an earlier
	 * list stays visible until the refresh replaces it. loaded is set before refresh(), so later
	 * activations do not reload.
	 */
	public void activate() {
		active = true;
		if (!loaded) {
			if (activeBackup == null) {
				setErrorMessage("ui.loading");
				chooserCallback.loadingBackupList();
			}
			loaded = true;
			refresh();
		}
	}
	
	public void deactivate() {
		active = false;
	}
	
	/**
	 * Updates the backup picker. Can be called when the Backups tab is active
	 * or not.
	 */
	void snapshotsSetupChanged() {
		
		// When the panel is hidden, only the stale mark is set, and the reload waits for the next
		// activate().
		if (active) {
			loaded = true;
			refresh();
		} else {
			loaded = false;
		}
	}
	
	/**
	 * invokeLater ensures that backupCompleted, which touches Swing components, runs on the event
	 * dispatch thread whichever thread delivers the event.
	 */
	@Subscribe
	public void rollupCompleted(RollupCompletedEvent event) {
		// events posted from the UI thread arrive on a thread of their own
		SwingUtilities.invokeLater(this::backupCompleted);
	}
	
	/**
	 * Clears activeBackup so that, after the reload, the default backup (the newest of the first
	 * group) is chosen rather than the previous one.
	 */
	void backupCompleted() {

		setErrorMessage("ui.loading");
		activeBackup = null;
		chooserCallback.loadingBackupList();
		if (active) {
			loaded = true;
			refresh();
		} else {
			loaded = false;
		}
	}
	
	void accountWizardCompleted() {

		setErrorMessage("ui.loading");
		activeBackup = null;
		chooserCallback.loadingBackupList();
		if (active) {
			refresh();
		} else {
			loaded = false;
		}
	}
	
	/**
	 * A synchronous check made on the UI thread. On failure it shows the not-set-up dialog and
	 * runs the wizard before returning false.
	 */
	boolean isAccountSetupOk() {
		uiPreconditions.checkUiThread();
		
		if (!restoreModel.isAccountSetupOk()) {
			onAccountNotSetup();
			return false;
		}
		return true;
	}
	
	/**
	 * The button's enabled state is the guard. A second call while either worker is running logs
	 * and returns, and the button is re-enabled only once the check or the listing finishes.
	 */
	public void refresh() {
		uiPreconditions.checkUiThread();
		
		if (!refreshButton.isEnabled()) {
			LOGGER.info("Refresh backup list already in progress");
			return;
		}
		refreshButton.setEnabled(false);
		backupsComboBox.setEnabled(false);
		LOGGER.info("Check to see whether the account is setup and enabled");
		AccountEnabledWorker accountEnabledWorker = new AccountEnabledWorker();
		accountEnabledWorker.execute();
	}
	
	/**
	 * Passes the current selection, if any, so the rebuilt list keeps the same backup selected
	 * when it is still present.
	 */
	private void setBackups(List<BackupInfo> backups) {
		rebuildBackupsModel(backups, Optional.ofNullable(activeBackup));
	}
	
	/**
	 * Installs a plain DefaultComboBoxModel rather than the heading-skipping one, so the message
	 * Delimiter itself can be the selected item.
	 */
	private void setErrorMessage(String key) {
		Delimiter message = new Delimiter(strRes.getString(key));
		backupsComboBox.setModel(new DefaultComboBoxModel<>(new Object[] {message}));
		backupsComboBox.setSelectedItem(message);
		backupsComboBox.setEnabled(false);
	}

	private void rebuildBackupsModel(List<BackupInfo> backups, Optional<BackupInfo> selectedBackup) {
		
		// Sorts the caller's list in place, newest first. For equal dates the key is 0 for
		// platform types and 1 for SNAPSHOT or LOCAL, so an ONLINE and a SNAPSHOT backup with the
		// same date appear ONLINE first.
		backups.sort(
				Comparator.comparing(BackupInfo::getDate).reversed()
				// for equal dates, order platform backups before snapshots and local backups
				.thenComparing(b -> b.getType() == BackupType.SNAPSHOT || b.getType() == BackupType.LOCAL ? 1 : 0)
				);
		List<Object> data = Lists.newArrayList();
		
		// The order of these calls sets the order of groups in the dropdown. Each filter keeps the
		// sorted order, so every group lists its newest backup first.
		List<BackupInfo> localCopyBackups = addLocalBackups(backups, data);
		List<BackupInfo> platformBackups = addPlatformBackups(backups, data);
		List<BackupInfo> snapshotBackups = addSnapshotBackups(backups, data);
		backupsComboBox.setModel(createComboBoxModel(data));
		
		// The model is installed before this check; with no backups at all it is replaced at once
		// by the no-backups message, and the box stays disabled.
		if (platformBackups.isEmpty() && snapshotBackups.isEmpty() && localCopyBackups.isEmpty()) {
			onNoBackupsFound();
			return;
		}
		selectBackup(selectedBackup, localCopyBackups, platformBackups, snapshotBackups);
		backupsComboBox.setEnabled(true);
	}

	/**
	 * Uses the previous backup if it is still present, otherwise the default. Setting the
	 * selection fires the item listener, which reports it only if it differs from activeBackup.
	 */
	private void selectBackup(Optional<BackupInfo> selectedBackup, List<BackupInfo> localCopyBackups,
			List<BackupInfo> platformBackups, List<BackupInfo> snapshotBackups) {
		Supplier<BackupInfo> defaultSupplier = getDefaultSupplier(localCopyBackups, platformBackups, snapshotBackups);
		BackupInfo backupInfo = selectedBackup.map(bi -> findSelectedItem(bi, localCopyBackups, platformBackups, snapshotBackups, defaultSupplier))
				.orElseGet(defaultSupplier);
		LOGGER.debug("Backup selected after rebuilding dropdown model: {} - {}", backupInfo.getDate(), backupInfo.getType());
		backupsComboBox.setSelectedItem(backupInfo);
	}

	/**
	 * Matches by equals in the local, then platform, then snapshot list. If the previous backup is
	 * gone, for example because snapshots are now hidden, it falls back to the default.
	 */
	private BackupInfo findSelectedItem(BackupInfo selectedInfo, List<BackupInfo> localCopyBackups,
			List<BackupInfo> platformBackups, List<BackupInfo> snapshotBackups, Supplier<BackupInfo> defaultSupplier) {
		Predicate<BackupInfo> match = b -> b.equals(selectedInfo);
		return localCopyBackups.stream().filter(match).findFirst()
				.orElseGet(() -> platformBackups.stream().filter(match).findFirst()
						.orElseGet(() -> snapshotBackups.stream().filter(match).findFirst()
								.orElseGet(defaultSupplier)));
	}

	/**
	 * Picks the first entry of the first non-empty group in display order: the newest local copy,
	 * else the first platform entry, else the newest snapshot. selectBackup is reached only after
	 * the all-empty check, so one of the lists has an element.
	 */
	private Supplier<BackupInfo> getDefaultSupplier(List<BackupInfo> localCopyBackups, List<BackupInfo> platformBackups,
			List<BackupInfo> snapshotBackups) {
		return () -> !localCopyBackups.isEmpty() ? localCopyBackups.get(0) : !platformBackups.isEmpty() ? platformBackups.get(0) : snapshotBackups.get(0);
	}

	/**
	 * Selecting a heading selects the element after it instead. Each add method adds a heading
	 * only together with a non-empty group, so a heading is always followed by a backup. For
	 * example, clicking the "Online" heading at index 2 selects index 3.
	 */
	private ComboBoxModel<Object> createComboBoxModel(List<Object> data) {
		return new DefaultComboBoxModel<Object>(data.toArray()) {
			@Override
			public void setSelectedItem(Object anObject) {
				if (!(anObject instanceof Delimiter)) {
					super.setSelectedItem(anObject);
				} else {
					int index = getIndexOf(anObject);
					if (index < this.getSize()) {
						setSelectedItem(getElementAt(index + 1));
					}
				}
			}
		};
	}

	/**
	 * Snapshots are listed only when the model says they are shown, and only those with a FULL
	 * payload.
	 */
	private List<BackupInfo> addSnapshotBackups(List<BackupInfo> backups, List<Object> data) {
		List<BackupInfo> snapshotBackups;
		if (restoreModel.isSnapshotsShown()) {
			LOGGER.debug("Snapshots will be shown in dropdown if available");
			snapshotBackups = backups.stream().filter(b -> b.getType() == BackupType.SNAPSHOT && b.getPayloadType() == PayloadType.FULL).collect(Collectors.toList());
		} else {
			LOGGER.debug("Snapshots will not be shown in dropdown");
			snapshotBackups = Collections.emptyList();
		}
		if (!snapshotBackups.isEmpty()) {
			LOGGER.debug("{} snapshots available to show in dropdown", snapshotBackups.size());
			data.add(snapshotsDelimiter);
			data.addAll(snapshotBackups);
		}
		return snapshotBackups;
	}

	private List<BackupInfo> addPlatformBackups(List<BackupInfo> backups, List<Object> data) {
		// Every type other than SNAPSHOT and LOCAL counts as a platform backup.
		List<BackupInfo> platformBackups = backups.stream().filter(b -> b.getType() != BackupType.SNAPSHOT && b.getType() != BackupType.LOCAL).collect(Collectors.toList());
		List<BackupInfo> ret = new ArrayList<>();
		
		if (!platformBackups.isEmpty()) {
			List<BackupInfo> offlineBackups = platformBackups.stream().filter(b -> b.getType() == BackupType.OFFLINE).collect(Collectors.toList());
			List<BackupInfo> pendingBackups = platformBackups.stream().filter(b -> b.getType() == BackupType.PENDING).collect(Collectors.toList());
			// The online group is whatever remains after OFFLINE and PENDING are removed, so it
			// also holds ROLLUP, HSM and any other platform type.
			List<BackupInfo> onlineBackups = platformBackups.stream().filter(b -> !(offlineBackups.contains(b) || pendingBackups.contains(b))).collect(Collectors.toList());
			
			// The pending, online and archived groups are shown in that order, and ret keeps them
			// in that order too: the default selection is the newest backup of the first non-empty
			// group, and the reselection after a rebuild finds a backup of any group.
			addBackups(pendingDelimiter, data, ret, pendingBackups);
			addBackups(onlineDelimiter, data, ret, onlineBackups);
			addBackups(archivedDelimiter, data, ret, offlineBackups);
		}
		return ret;
	}

	/**
	 * Adds the heading and the backups to the display data, and the backups alone to ret, only
	 * when the group is non-empty.
	 */
	private void addBackups(Delimiter delimiter, List<Object> data, List<BackupInfo> ret, List<BackupInfo> backups) {
		if (!backups.isEmpty()) {
			data.add(delimiter);
			data.addAll(backups);
			ret.addAll(backups);
		}
	}

	private List<BackupInfo> addLocalBackups(List<BackupInfo> backups, List<Object> data) {
		List<BackupInfo> localCopyBackups = backups.stream().filter(b -> b.getType() == BackupType.LOCAL).collect(Collectors.toList());
		if (!localCopyBackups.isEmpty()) {
			LOGGER.debug("{} local backups available to show in dropdown", localCopyBackups.size());
			data.add(localCopyDelimiter);
			data.addAll(localCopyBackups);
		}
		return localCopyBackups;
	}
	
	/**
	 * Replaces the list with a disabled message and clears the selection so that a later rebuild
	 * falls back to the default.
	 */
	private void onNoBackupsFound() {
		setErrorMessage("ui.no.backups.available");
		activeBackup = null;
		chooserCallback.noBackupsFound();
	}
	
	/**
	 * Headings are drawn as a fresh bold italic label with no selection highlight. Backups are
	 * drawn as the formatted date with an icon chosen by their type.
	 */
	private static class BackupListCellRenderer extends DefaultListCellRenderer {
		private final UiImages uiImages;
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
		private boolean ensurePreviousIndexVisible;

		public BackupListCellRenderer(UiImages uiImages) {
			this.uiImages = uiImages;
		}
		
		/**
		 * A one-shot flag, set when the popup opens and cleared on the first selected row drawn
		 * after that.
		 */
		void setEnsurePreviousIndexVisible(boolean enabled) {
			ensurePreviousIndexVisible = enabled;
		}
		
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (value instanceof Delimiter) {
				Delimiter delimiter = (Delimiter) value;
				JLabel label = new JLabel(delimiter.getName());
				// don't use hard coded font size. Use what is provided by SWING instead.
				Font f = label.getFont();
				label.setFont(f.deriveFont(f.getStyle() | Font.BOLD | Font.ITALIC));
				return label;
			}
			BackupInfo backup = (BackupInfo) value;
			// A null value, which a combo box passes when it has no selection, is drawn as an
			// empty cell.
			if (backup == null) {
				return super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			}
			if (isSelected && ensurePreviousIndexVisible) {
				// Scrolls the row above the selection into view (usually its heading), then clears
				// the flag so that later repaints don't keep scrolling.
				list.ensureIndexIsVisible(index - 1);
				ensurePreviousIndexVisible = false;
			}
			String name = dateFormat.format(Date.from(backup.getDate()));
			// The super call sets up this renderer, which is itself the returned label, with the
			// date text and selection colours and clears any icon. The setIcon calls below change
			// that same component, and a type with no case is drawn without an icon.
			Component component = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			switch (backup.getType()) {
			case PENDING:
				setIcon(uiImages.getIcon(UiImage.PENDING));
				break;
			case ONLINE:
				setIcon(uiImages.getIcon(UiImage.ONLINE));
				break;
			case ROLLUP:
				setIcon(uiImages.getIcon(UiImage.ROLLUP));
				break;
			case HSM:
				setIcon(uiImages.getIcon(UiImage.HSM));
				break;
			case OFFLINE:
				setIcon(uiImages.getIcon(UiImage.ARCHIVED));
				break;
			case SNAPSHOT:
				setIcon(uiImages.getIcon(UiImage.SNAPSHOT));
				break;
			case LOCAL:
				setIcon(uiImages.getIcon(UiImage.LOCAL));
				break;
			}
			return component;
		}
	}
	
	/**
	 * Starts a listing task in the restore model and polls its status every 200 ms until it is
	 * COMPLETED. Cancellation is checked once per poll; when cancelled, the task is cancelled in
	 * the model too and null is returned.
	 */
	private class ListBackupsWorker extends SwingWorker<TaskResult, TaskStatus> {
		@Override
		protected TaskResult doInBackground() throws Exception {
			String taskId = restoreModel.listBackups();
			while (true) {
				if (isCancelled()) {
					restoreModel.cancel(taskId);
					return null;
				}
				TaskStatus status = restoreModel.getStatus(taskId);
				
				if (status.getType() == TaskStatusType.COMPLETED) {
					TaskResult result = restoreModel.getResult(taskId);
					if (result.getSuccess() != null) {
						List<BackupInfo> backups = ((GetBackupDatesSuccess) result.getSuccess()).getBackups();
						LOGGER.debug("Number of backups received (background): {}", backups.size());
					}
					return result;
				} else {
					publish(status);
				}
				Thread.sleep(200);
			}
		}
		
		/**
		 * Runs on the UI thread after doInBackground ends, in either the completed or the
		 * cancelled case.
		 */
		protected void done() {
			if (!isCancelled()) {
				listBackupsCompleted();
			} else {
				listBackupsCancelled();
			}
		}

	}
	
	/**
	 * get() rethrows a failure of doInBackground as ExecutionException, and such a failure is
	 * handled the same way as a cancel. The finally block clears the worker and re-enables refresh
	 * on every path, including after the error dialogs have closed.
	 */
	private void listBackupsCompleted() {
		uiPreconditions.checkUiThread();
		
		try {
			TaskResult result = listBackupsWorker.get();
			if (result.getError() != null) {
				handleErrorResult(result);
			} else {
				processResult(result);
			}
		} catch (InterruptedException e) {
			// we were cancelled
			listBackupsCancelled();
		} catch (ExecutionException e) {
			LOGGER.error("Failed to list backups", e.getCause());
			listBackupsCancelled();  // close enough
		} finally {
			listBackupsWorker = null;
			refreshButton.setEnabled(true);
		}
	}
	/**
	 * The success payload is read as GetBackupDatesSuccess, the type ListBackupsWorker also
	 * expects for this task.
	 */
	private void processResult(TaskResult result) {
		List<BackupInfo> backups = ((GetBackupDatesSuccess) result.getSuccess()).getBackups();
		LOGGER.debug("Number of backups received (foreground): {}", backups.size());
		setBackups(backups);
	}

	/**
	 * Exit code 22 goes to the not-set-up handler, 24 to the disabled handler, and any other code
	 * to the general account error.
	 */
	private void handleErrorResult(TaskResult result) {
		LOGGER.error("Failed to list backups: {} (exit code = {})", result.getError().getMessage(), result.getError().getExitCode());
		switch (result.getError().getExitCode()) {
		case ACCOUNT_NOT_SETUP:
			onAccountNotSetup();
			break;
		case ACCOUNT_DISABLED:
			onAccountDisabled();
			break;
		default:
			onAccountError();
			break;
		}
	}
	
	/**
	 * The list is replaced by the error entry and the callback is told before the modal dialog
	 * blocks the UI.
	 */
	private void onAccountError() {
		LOGGER.warn("Could not connect to Storage Platform");
		setErrorMessage("ui.account.error");
		activeBackup = null;
		chooserCallback.accountError();
		
		JOptionPane.showMessageDialog(owner, strRes.getString("ui.could.not.connect.to.the.storage.platform"), strRes.getString("ui.could.not.retrieve.backup.dates"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * While the dialog or the wizard below is open, a nested call returns early. The flag is
	 * cleared only after both have returned.
	 */
	private void onAccountNotSetup() {
		if (handleAccountNotSetup) {
			LOGGER.debug("We're already requesting the user to setup their account, suppressing this request");
			return;
		}
		handleAccountNotSetup = true;
		
		LOGGER.warn("Account not setup");
		setErrorMessage("ui.account.not.setup");
		activeBackup = null;
		chooserCallback.accountNotSetup();
		JOptionPane.showMessageDialog(owner, strRes.getString("please.create.a.backup.account"),
				strRes.getString("a.backup.account.is.required.for.this.action"), JOptionPane.WARNING_MESSAGE);
		// Runs the setup wizard action directly, with the owner frame as the event source.
		setupWizardAction.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, null));

		handleAccountNotSetup = false;
	}

	/**
	 * Same guard pattern as onAccountNotSetup, but no wizard is started.
	 */
	private void onAccountDisabled() {
		if (handleAccountDisabled) {
			LOGGER.debug("We're already requesting the user to setup their account, suppressing this request");
			return;
		}
		handleAccountDisabled = true;
		
		LOGGER.warn("Account disabled");
		setErrorMessage("ui.account.disabled");
		activeBackup = null;
		chooserCallback.accountDisabled();
		JOptionPane.showMessageDialog(owner, strRes.getString("ui.account.disabled.message"),
				strRes.getString("ui.account.disabled"), JOptionPane.WARNING_MESSAGE);
		
		handleAccountDisabled = false;
	}
	
	/**
	 * Also used when the listing worker fails. It re-enables refresh and shows the cancelled
	 * message in place of the list.
	 */
	private void listBackupsCancelled() {
		uiPreconditions.checkUiThread();
		listBackupsWorker = null;
		refreshButton.setEnabled(true);
		setErrorMessage("ui.list.backups.cancelled");
		activeBackup = null;
		chooserCallback.listBackupsCancelled();
	}
	
	/**
	 * Checks the account setup off the UI thread; any exception from the model becomes
	 * ACCOUNT_ERROR rather than failing the worker. done() runs on the UI thread and passes the
	 * outcome to setAccountStatus.
	 */
	private class AccountEnabledWorker extends SwingWorker<Scenario, Object> {
		@Override
		protected Scenario doInBackground() throws Exception {
			try {
				if (!restoreModel.isAccountSetupOk()) {
					return Scenario.ACCOUNT_NOT_SETUP;
				}
				return Scenario.OK;
			} catch (Exception e) {
				LOGGER.error("Error getting account status", e);
				return Scenario.ACCOUNT_ERROR;
			}
		}
		
		@Override
		protected void done() {
			Scenario scenario;
			try {
				scenario = get();
			} catch (ExecutionException | InterruptedException e) {
				LOGGER.error("Error getting account status result", e);
				scenario = Scenario.ACCOUNT_ERROR;
			}
			setAccountStatus(scenario);
		}
	}
	
	/**
	 * Outcomes of the account check that setAccountStatus acts on.
	 */
	private enum Scenario {
		OK,
		ACCOUNT_NOT_SETUP,
		ACCOUNT_DISABLED,
		ACCOUNT_ERROR;
	}
	
	/**
	 * For OK, refresh stays disabled until the listing worker finishes, and checkState throws
	 * IllegalStateException if a listing worker already exists. Every other outcome re-enables
	 * refresh first, then shows the matching message.
	 */
	private void setAccountStatus(Scenario scenario) {
		uiPreconditions.checkUiThread();
		switch (scenario) {
		case OK:
			Preconditions.checkState(listBackupsWorker == null, "refresh busy");
			LOGGER.info("Account is enabled, listing backups");
			listBackupsWorker = new ListBackupsWorker();
			listBackupsWorker.execute();
			break;
		case ACCOUNT_NOT_SETUP:
			refreshButton.setEnabled(true);
			onAccountNotSetup();
			break;
		case ACCOUNT_DISABLED:
			refreshButton.setEnabled(true);
			onAccountDisabled();
			break;
		case ACCOUNT_ERROR:
			refreshButton.setEnabled(true);
			onAccountError();
			break;
		default:
			LOGGER.error("Unexpected scenario {}", scenario.toString());
			break;
		}
	}
	
}
