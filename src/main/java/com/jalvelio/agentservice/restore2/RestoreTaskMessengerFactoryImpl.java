/*
 * Default factory for RestoreTaskMessenger. It builds the messenger list with
 * TaskMessengerFactory.generate from the tray messenger and the injected factories. It sends the
 * start event before handing the messenger back, so callers receive one that has already announced
 * the restore.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.agentservice.SystemTrayMessenger;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;

import java.util.List;

class RestoreTaskMessengerFactoryImpl implements RestoreTaskMessengerFactory {
	private final SystemTrayMessenger trayMessenger;
	private final List<TaskMessengerFactory> messengerFactories;

	RestoreTaskMessengerFactoryImpl(SystemTrayMessenger trayMessenger, List<TaskMessengerFactory> messengerFactories) {
		this.trayMessenger = trayMessenger;
		this.messengerFactories = messengerFactories;
	}

	@Override
	public RestoreTaskMessenger create(long restoreDateInMillis, StatusText statusText, IssueCollector issueCollector, SettingsKeyCache settingsKeyCache) {
		// statusText::set is handed to generate as a callback, so the caller's StatusText is the
		// instance that callback updates.
		RestoreTaskMessenger messenger = new RestoreTaskMessenger(TaskMessengerFactory.generate(trayMessenger, messengerFactories, restoreDateInMillis,
				statusText::set, issueCollector, settingsKeyCache));
		// Start is sent here; a caller that calls started again sends the start event a second
		// time.
		messenger.started();
		return messenger;
	}
}
