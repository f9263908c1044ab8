/*
 * Creates rollup task messengers by having TaskMessengerFactory.generate build the per-run list of
 * task messengers from the tray messenger and the configured factories, then announcing the start.
 * The tray messenger and the factory list are shared by every messenger created, while the rollup
 * time, status text, issue collector and settings cache are specific to each call.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.messages.TrayMessenger;

import java.util.List;

class LocalCopyRollupTaskMessengerFactoryImpl implements LocalCopyRollupTaskMessengerFactory {
    private final TrayMessenger trayMessenger;
    private final List<TaskMessengerFactory> messengerFactories;

    LocalCopyRollupTaskMessengerFactoryImpl(
            TrayMessenger trayMessenger,
            List<TaskMessengerFactory> messengerFactories) {
        this.trayMessenger = trayMessenger;
        this.messengerFactories = messengerFactories;
    }

    @Override
    public LocalCopyRollupTaskMessenger create(LocalCopyRollupInvocationType invocationType,
                                                long rollupDateInMillis,
                                                StatusText statusText,
                                                IssueCollector issueCollector,
                                                SettingsKeyCache settingsKeyCache) {
        // statusText::set is handed to generate as a callback, so the generated messengers can
        // write the status text through it.
        LocalCopyRollupTaskMessenger messenger = new LocalCopyRollupTaskMessenger(TaskMessengerFactory.generate(
                trayMessenger,
                messengerFactories,
                rollupDateInMillis,
                statusText::set,
                issueCollector,
                settingsKeyCache));
        // The started event is sent before the messenger is returned, so each caller gets a
        // messenger whose run is already announced. Because started does not count as an outcome,
        // closing it without completed or cancelled still reports failure.
        messenger.started(invocationType);
        return messenger;
    }
}
