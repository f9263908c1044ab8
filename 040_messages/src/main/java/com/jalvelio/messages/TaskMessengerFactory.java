package com.jalvelio.messages;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.issue.IssueCollector;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public interface TaskMessengerFactory {
    Optional<TaskMessenger> create(long dateInMillis, AtomicReference<String> unitStatus, IssueCollector issueCollector, SettingsKeyCache settingsKeyCache);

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
        return factories.stream().map(e -> e.create(dateInMillis, unitStatus, issueCollector, settingsKeyCache)).filter(Optional::isPresent)
                .map(Optional::get).collect(Collectors.toList());
    }
}
