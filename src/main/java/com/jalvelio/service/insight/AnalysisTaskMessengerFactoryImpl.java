/*
 * Makes each scan analysis messenger from two parts. The first is the messenger list that
 * TaskMessengerFactory.generate builds from the tray messenger and the injected factories. The
 * second is the analysis holder passed in on each call. The tray messenger, factory list and
 * strings are held for the factory's whole life and reused by every create.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.messages.TrayMessenger;

import java.util.List;

/**
 * Combines the system tray messenger with each configured messenger factory, and the platform's
 * analysis of the run once the account is known.
 */
public class AnalysisTaskMessengerFactoryImpl implements AnalysisTaskMessengerFactory {
    private final TrayMessenger trayMessenger;
    private final List<TaskMessengerFactory> messengerFactories;
    private final StringResource strRes;

    public AnalysisTaskMessengerFactoryImpl(TrayMessenger trayMessenger, List<TaskMessengerFactory> messengerFactories,
                                            StringResource strRes) {
        this.trayMessenger = trayMessenger;
        this.messengerFactories = messengerFactories;
        this.strRes = strRes;
    }

    @Override
    public ScanAnalysisTaskMessenger create(long taskStartTime, StatusText statusText, IssueCollector issueCollector,
                                            SettingsKeyCache settingsKeyCache,
                                            ScanAnalysisTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
        // statusText::set is passed down as the status sink, so the generated messengers write
        // status text through the caller's StatusText.
        return new ScanAnalysisTaskMessenger(TaskMessengerFactory.generate(trayMessenger, messengerFactories,
                taskStartTime, statusText::set, issueCollector, settingsKeyCache), analysisMessengerHolder, strRes);
    }
}
