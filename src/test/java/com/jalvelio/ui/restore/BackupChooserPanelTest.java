/*
 * Checks that BackupChooserPanel keeps the user's chosen backup across refreshes. Backups answers
 * as a restore model whose account is set up, whose snapshots are hidden and whose listing task is
 * always completed, with new BackupInfo objects for a pending, an online and an offline backup.
 * Callback records every backupSelected call. The panel is built and driven on the event thread;
 * after each activate or refresh the test waits for the refresh button to be enabled again before
 * checking the choice.
 */
package com.jalvelio.ui.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BackupChooserPanelTest {

    /**
     * The path is derived from the seconds, so two calls with the same arguments build
     * equal-valued backups, which the assertEquals checks below compare.
     */
    private static BackupInfo backup(BackupType type, long seconds) {
        BackupInfo backup = new BackupInfo();
        backup.setType(type);
        backup.setDate(Instant.ofEpochSecond(seconds));
        backup.setPath("/history/" + seconds);
        backup.setPayloadType(PayloadType.FULL);
        return backup;
    }

    /** A service whose every listing answers at once with a new copy of the same backups. */
    private static class Backups extends RestoreModel {
        Backups() {
            super(null, null, null, null, null, null, null);
        }

        @Override
        public boolean isAccountSetupOk() {
            return true;
        }

        @Override
        public boolean isSnapshotsShown() {
            return false;
        }

        @Override
        public String listBackups() {
            return "list";
        }

        @Override
        public TaskStatus getStatus(String taskId) {
            // Every status poll reports COMPLETED, whatever the task id.
            TaskStatus<?> status = new TaskStatus<>();
            status.setType(TaskStatusType.COMPLETED);
            return status;
        }

        @Override
        public TaskResult getResult(String taskId) {
            GetBackupDatesSuccess success = new GetBackupDatesSuccess();
            // A new list each call, newest first: pending at 3 s, online at 2 s, offline at 1 s
            // after the epoch.
            success.getBackups().addAll(Lists.newArrayList(backup(BackupType.PENDING, 3), backup(BackupType.ONLINE, 2),
                    backup(BackupType.OFFLINE, 1)));
            TaskResult result = new TaskResult();
            result.setSuccess(success);
            return result;
        }
    }

    private static class Callback implements BackupChooserCallback {
        final List<BackupInfo> selected = Lists.newArrayList();

        @Override public void loadingBackupList() { }
        @Override public void accountNotSetup() { }
        @Override public void accountDisabled() { }
        @Override public void accountError() { }
        @Override public void listBackupsCancelled() { }
        @Override public void noBackupsFound() { }
        @Override public void backupSelected(BackupInfo backup) { selected.add(backup); }
    }

    /** The list's rows are drawn without icons. */
    private static class NoImages extends UiImages {
        NoImages() {
            super(null);
        }

        @Override
        public ImageIcon getIcon(UiImage uiImage) {
            return null;
        }
    }

    private static void onUi(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Waits until the listing started by activate or refresh has been shown. */
    private static void awaitListed(JButton refreshButton) throws Exception {
        // Polls the button on the event thread every 10 ms for at most 500 rounds, about 5
        // seconds.
        AtomicBoolean enabled = new AtomicBoolean();
        for (int i = 0; i < 500 && !enabled.get(); i++) {
            Thread.sleep(10);
            onUi(() -> enabled.set(refreshButton.isEnabled()));
        }
        assertTrue(enabled.get(), "backups listed");
    }

    @Test
    void aBackupChosenInAnyGroupStaysChosenAfterARefresh() throws Exception {
        Callback callback = new Callback();
        AtomicReference<BackupChooserPanel> panel = new AtomicReference<>();
        // AtomicReference carries the panel out of the event-thread lambda.
        onUi(() -> panel.set(new BackupChooserPanel(null, new UiPreconditions(), new NoImages(), new Backups(), StringResource.UNUSED,
                null, callback, new EventBus())));
        JComponent ui = panel.get().getUI();
        // Children are taken by position: index 1 is cast to the combo box and index 2 to the
        // refresh button.
        @SuppressWarnings("unchecked")
        JComboBox<Object> comboBox = (JComboBox<Object>) ui.getComponent(1);
        JButton refreshButton = (JButton) ui.getComponent(2);

        onUi(() -> panel.get().activate());
        awaitListed(refreshButton);
        // After the first listing the panel reports the pending backup, first in the list, exactly
        // once.
        assertEquals(Lists.newArrayList(backup(BackupType.PENDING, 3)), callback.selected);

        // The loop covers the two groups besides pending. The final count of 3 requires each pass,
        // selection and refresh together, to add exactly one backupSelected call.
        for (BackupInfo chosen : Lists.newArrayList(backup(BackupType.ONLINE, 2), backup(BackupType.OFFLINE, 1))) {
            onUi(() -> comboBox.setSelectedItem(chosen));
            onUi(() -> panel.get().refresh());
            awaitListed(refreshButton);
            // chosen is a separate object from those in the refreshed list, so this passes when
            // the reselected item is equal, not the same instance.
            onUi(() -> assertEquals(chosen, comboBox.getSelectedItem()));
            assertEquals(chosen, callback.selected.get(callback.selected.size() - 1));
        }
        assertEquals(3, callback.selected.size());
    }
}
