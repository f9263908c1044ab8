package com.jalvelio.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Helpers for running actions.
 */
public final class Runnables {

    private Runnables() {
    }

    /**
     * Runs the action of every element, also when an earlier one fails; the first failure is then
     * rethrown with the later ones suppressed.
     */
    public static <T> void runAll(Iterable<T> elements, Function<T, Runnable> action) {
        RuntimeException failure = null;
        for (T element : elements) {
            try {
                action.apply(element).run();
            } catch (RuntimeException ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** A runnable that runs the given one on its first call only. */
    public static Runnable runOnce(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        return () -> {
            if (done.compareAndSet(false, true)) {
                runnable.run();
            }
        };
    }
}
