package com.jalvelio.service.tasks;

import com.talrotro.shared.util.NoThrowCloseable;

/**
 * Keeps the machine awake while a task runs: the context is opened when the task starts and
 * closed when it ends.
 */
@FunctionalInterface
public interface SleepPreventingContextFactory {

    /**
     * For hosts where tasks do not hold off sleep: its contexts do nothing.
     */
    SleepPreventingContextFactory IGNORED_CONTEXT_FACTORY = context -> () -> {
    };

    NoThrowCloseable createSleepPreventingContext(String context);
}
