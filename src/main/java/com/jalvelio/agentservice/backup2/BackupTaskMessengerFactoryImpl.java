/*
 * Builds a `BackupTaskMessenger` from the tray messenger and the configured messenger factories
 * via `TaskMessengerFactory.generate`, then sends the started message right away. Callers
 * therefore receive a messenger already in the started state. Status updates from the generated
 * messengers are routed into the task's `StatusText` through its `set` method.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.agentservice.SystemTrayMessenger;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.service.backup.BackupInvocationType;

import java.util.List;

class BackupTaskMessengerFactoryImpl implements BackupTaskMessengerFactory {

    private final SystemTrayMessenger trayMessenger;
    private final List<TaskMessengerFactory> messengerFactories;

    BackupTaskMessengerFactoryImpl(
            SystemTrayMessenger trayMessenger, List<TaskMessengerFactory> messengerFactories) {
        this.messengerFactories = messengerFactories;
        this.trayMessenger = trayMessenger;
    }

    @Override
    public BackupTaskMessenger create(
            BackupInvocationType invocationType,
            long backupDateInMillis,
            StatusText statusText,
            IssueCollector issueCollector,
            SettingsKeyCache settingsKeyCache) {
        BackupTaskMessenger messenger =
                new BackupTaskMessenger(
                        TaskMessengerFactory.generate(
                                trayMessenger,
                                messengerFactories,
                                backupDateInMillis,
                                statusText::set,
                                issueCollector,
                                settingsKeyCache));

        // The start message is sent here, so calling `started` again on the returned messenger
        // would send it twice.
        messenger.started(invocationType);
        return messenger;
    }
}
