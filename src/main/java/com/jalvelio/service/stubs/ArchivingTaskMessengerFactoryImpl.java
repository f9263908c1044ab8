/*
 * Builds an archiving messenger from the messenger list that TaskMessengerFactory.generate
 * produces for the run, and adds the analysis holder and the string resources. It reports the
 * run's start at once. The holder is passed on as given. The tasklet fills it only after the
 * account is resolved, so analysis reports are possible only from that point on.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.messages.TrayMessenger;

import java.util.List;

/**
 * Combines the system tray messenger with each configured messenger factory, and the platform's
 * analysis of the run once the account is known.
 */
public class ArchivingTaskMessengerFactoryImpl implements ArchivingTaskMessengerFactory {
    private final StringResource strRes;
    private final TrayMessenger trayMessenger;
    /**
     * This list is kept by reference and read again on every create call.
     */
    private final List<TaskMessengerFactory> messengerFactories;

    public ArchivingTaskMessengerFactoryImpl(StringResource strRes, TrayMessenger trayMessenger,
                                             List<TaskMessengerFactory> messengerFactories) {
        this.strRes = strRes;
        this.trayMessenger = trayMessenger;
        this.messengerFactories = messengerFactories;
    }

    /** The start is reported before the messenger is returned. */
    @Override
    public ArchivingTaskMessenger create(TaskInvocationType invocationType, long taskStartTime,
                                         TaskMessengerFactory.StatusText statusText, IssueHandler issueHandler,
                                         SettingsKeyCache settingsKeyCache,
                                         ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
        // The run's start time, status text, issue handler and settings cache go only to generate.
        // The holder and strRes go to the messenger itself, which sets its own failure message
        // key.
        ArchivingTaskMessenger messenger = new ArchivingTaskMessenger(TaskMessengerFactory.generate(trayMessenger,
                messengerFactories, taskStartTime, statusText, issueHandler, settingsKeyCache), analysisMessengerHolder, strRes);
        messenger.started(invocationType);
        return messenger;
    }
}
