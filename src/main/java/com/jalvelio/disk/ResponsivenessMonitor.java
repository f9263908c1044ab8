package com.jalvelio.disk;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/**
 * Times native calls: a call that takes longer than the threshold is reported to the emitter made
 * for its operation.
 */
public class ResponsivenessMonitor {
    private final Clock clock;
    private final Duration threshold;
    private final EmitterFactory emitterFactory;

    public ResponsivenessMonitor(Clock clock, Duration threshold, EmitterFactory emitterFactory) {
        this.clock = clock;
        this.threshold = threshold;
        this.emitterFactory = emitterFactory;
    }

    /**
     * Starts timing the operation; closing the session ends it.
     */
    public Session enter(String operation) {
        final Instant start = clock.instant();
        return () -> {
            Duration elapsed = Duration.between(start, clock.instant());
            if (elapsed.compareTo(threshold) > 0) {
                emitterFactory.create(operation).emit(elapsed);
            }
        };
    }

    public interface Session extends AutoCloseable {
        @Override
        void close();
    }

    public interface Emitter {
        void emit(Duration elapsed);
    }

    public interface EmitterFactory {
        Emitter create(String operation);

        /**
         * Reports nothing.
         */
        static EmitterFactory empty() {
            return operation -> elapsed -> { };
        }
    }
}
