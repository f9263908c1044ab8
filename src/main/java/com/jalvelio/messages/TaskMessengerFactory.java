package com.jalvelio.messages;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public interface TaskMessengerFactory {
    Optional<TaskMessenger> create(long dateInMillis, StatusText statusText, IssueHandler issueHandler, SettingsKeyCache settingsKeyCache);

    /**
     * Where messengers write the task's status line, e.g. a task's StatusText::set.
     */
    @FunctionalInterface
    interface StatusText {
        void set(StatusLevel level, String text);

        /** Shows text while the task is shutting down, e.g. while a notification is sent. */
        default void setStatusDuringTaskShutdown(String text) {
            set(StatusLevel.INFO, text);
        }
    }

    /**
     * Every create call returns the same messenger and ignores its arguments, so closing it
     * affects every user.
     */
    static TaskMessengerFactory singleton(TaskMessenger messenger) {
        return (dateInMillis, unitStatus, issueCollector, settingsKeyCache) -> Optional.of(messenger);
    }

    /**
     * Generates the task messengers
     *
     * @param factories        the factories
     * @param dateInMillis     the target date in millis
     * @param unitStatus       the status reference
     * @param issueCollector   the issue collector
     * @param settingsKeyCache the settings key cache
     * @return the list of task messengers
     */
    static List<TaskMessenger> generate(List<TaskMessengerFactory> factories, long dateInMillis, AtomicReference<String> unitStatus,
            IssueCollector issueCollector, SettingsKeyCache settingsKeyCache) {
        // Empty results are skipped, so the list keeps factory order but may be shorter than
        // factories, or empty.
        StatusText statusText = (level, text) -> unitStatus.set(text);
        return factories.stream().map(e -> e.create(dateInMillis, statusText, issueCollector, settingsKeyCache)).filter(Optional::isPresent)
                .map(Optional::get).collect(Collectors.toList());
    }

    /**
     * As above, with the tray messenger first in the list. The tray only shows messages, so
     * account information and closing don't reach it.
     */
    static List<TaskMessenger> generate(TrayMessenger trayMessenger, List<TaskMessengerFactory> factories, long dateInMillis,
            StatusText statusText, IssueHandler issueHandler, SettingsKeyCache settingsKeyCache) {
        List<TaskMessenger> messengers = new ArrayList<>();
        messengers.add(new TaskMessenger() {
            @Override
            public void setAccountInfo(String key, String value) {
                // the tray shows no account information
            }

            @Override
            public void setMessage(TaskLevelId level, TaskEventId taskEventId, String message, String... args) {
                trayMessenger.setMessage(level, taskEventId, message, args);
            }

            @Override
            public void close() {
                // the tray stays open after the task
            }
        });
        factories.stream().map(e -> e.create(dateInMillis, statusText, issueHandler, settingsKeyCache))
                .flatMap(Optional::stream).forEach(messengers::add);
        return messengers;
    }
}
