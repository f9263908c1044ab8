/*
 * Runs blocking work off the Swing event dispatch thread and delivers the outcome back on it. Each
 * request wraps a supplier in a one-shot SwingWorker. Its done() passes the result to a success
 * handler, or passes the unwrapped exception to a failure handler. The doCommand variants adapt
 * runnables to that shape. CommandChain runs several runnables in order on one worker and stops
 * between steps once the worker is cancelled; it can also arm a one-shot Swing timer that cancels
 * the worker and reports a TimeoutException.
 */
package com.jalvelio.ui;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncRequestService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncRequestService.class);


    /**
     * The query runs on a background thread and done() runs later on the event dispatch thread, so
     * both handlers are called there; a worker can be executed only once.
     */
    private static  <T> SwingWorker<T, Object> createSwingWorker(Supplier<T> query, Consumer<T> successHandler, Consumer<Throwable> failureHandler) {
        return new SwingWorker<T, Object>() {
            @Override
            protected T doInBackground() throws Exception {
                return query.get();
            }

            @Override
            protected void done() {
                try {
                    // get() does not block here because done() only runs after the background work
                    // has ended.
                    successHandler.accept(get());
                } catch (InterruptedException e) {
                    LOGGER.info("Asynchronous request was interrupted");
                } catch (CancellationException e) {
                    // A cancelled worker calls neither handler; whoever cancelled it reports the
                    // outcome.
                    LOGGER.info("Asynchronous request was cancelled");
                } catch (ExecutionException e) {
                    // The failure handler gets what the supplier threw, not the ExecutionException
                    // wrapper.
                    failureHandler.accept(e.getCause());
                }
            }
        };
    }

    public<T> void doRequestForObject(Supplier<T> query, Consumer<T> successHandler, Consumer<Throwable> failureHandler) {
        SwingWorker<T, Object> worker = createSwingWorker(query, successHandler, failureHandler);
        worker.execute();
    }

    /**
     * The command becomes a query that yields true, so the handler sees true after the command
     * completes and false after it throws; the throwable is logged before the handler sees false.
     */
    public void doCommand(Runnable command, Consumer<Boolean> successHandler) {
        doRequestForObject(() -> {
            command.run();
            return true;
        }, successHandler, e -> {
            LOGGER.error("Asynchronous request failed", e);
            successHandler.accept(false);
        });
    }

    public void doCommand(Runnable command, Runnable successHandler, Consumer<Throwable> failureHandler) {
        doRequestForObject(() -> {
            command.run();
            return true;
        }, success -> successHandler.run(), failureHandler);
    }
    
    private static class CommandChain {

        private final AsyncRequestService service = new AsyncRequestService();
        private final Queue<Runnable> sequence;
        private final Runnable successHandler;
        private final Consumer<Throwable> failureHandler;
        private final SwingWorker<Boolean, Object> swingWorker;

        private Timer durationTimer; 

        private CommandChain(Builder builder) {
            sequence = new LinkedList<>(builder.runnables);
            successHandler = builder.successHandler;
            failureHandler = builder.failureHandler;
            // Wrapping the caller's handlers lets the chain stop its timer before either of them
            // is told.
            swingWorker = createSwingWorker(this::run, this::handleSuccess, this::handleFailure);
            setTimeConstraint(builder.duration);
        }

        private void setTimeConstraint(@Nullable Duration duration) {
            if (duration != null) {
                // The delay is in milliseconds, e.g. 30 seconds gives 30000; more than
                // Integer.MAX_VALUE milliseconds makes toIntExact throw ArithmeticException while
                // the chain is being built.
                durationTimer = new Timer(Math.toIntExact(duration.toMillis()), e -> handleDurationTimerTimeout());
                durationTimer.setRepeats(false);
            }
        }

        private void handleDurationTimerTimeout() {
            // Cancel the worker and report a timeout if it was still running.
            boolean cancelledByCall = swingWorker.cancel(true);
            // A finished worker cannot be cancelled, so a chain that completed in time reports
            // nothing here and leaves the outcome to done().
            boolean hasTimeoutError = cancelledByCall || !swingWorker.isDone();
            if (hasTimeoutError) {
                handleFailure(new TimeoutException());
            }
        }

        private boolean run() {
            // Cancellation is checked only between steps; a running step continues unless it
            // reacts to the interrupt sent by cancel(true).
            while (!swingWorker.isCancelled() && !sequence.isEmpty()) {
                Runnable next = sequence.remove();
                next.run();
            }
            return !swingWorker.isCancelled();
        }

        private void handleFailure(Throwable throwable) {
            stopDurationTimer();
            failureHandler.accept(throwable);
        }

        private void handleSuccess(boolean successImplyingNoCancellation) {
            if (successImplyingNoCancellation) {
                stopDurationTimer();
                successHandler.run();
            }
        }

        private void start() {
            // The timer is armed before execute(), so the limit also covers the time the worker
            // waits to be scheduled.
            startDurationTimer();
            swingWorker.execute();
        }

        private void stopDurationTimer() {
            if (durationTimer != null) {
                durationTimer.stop();
            }
        }

        private void startDurationTimer() {
            if (durationTimer != null) {
                durationTimer.start();
            }
        }

        /**
         * One object implements every step interface, and each setter returns the next interface,
         * so callers must give the success handler, then the failure handler, before start() is
         * reachable.
         */
        private static class Builder implements CommandChain.AddFailureStep, CommandChain.AddSuccessStep, CommandChain.Startable {

            private final List<Runnable> runnables;
            private Runnable successHandler;
            private Consumer<Throwable> failureHandler;
            private Duration duration;

            private Builder(Runnable[] runnables) {
                this.runnables = Arrays.asList(runnables);
            }

            @Override
            public final Startable thatCompletesIn(Duration duration) {
                this.duration = duration;
                return this;
            }

            @Override
            public final void start() {
                // Each call builds a new chain with a fresh copy of the steps, a new worker and a
                // new timer.
                new CommandChain(this).start();
            }

            @Override
            public final Startable withFailureHandler(Consumer<Throwable> failureHandler) {
                this.failureHandler = failureHandler;
                return this;
            }

            @Override
            public final CommandChain.AddFailureStep withSuccessHandler(Runnable successHandler) {
                this.successHandler = successHandler;
                return this;
            }
        }

        public interface Startable {

            void start();

            Startable thatCompletesIn(Duration duration);
        }

        public interface AddFailureStep {
            Startable withFailureHandler(Consumer<Throwable> failureHandler);
        }

        public interface AddSuccessStep {
            AddFailureStep withSuccessHandler(Runnable successHandler);
        }

    }

    /**
     * With no runnables the chain runs no steps and reports success, unless its timer fires first.
     */
    public CommandChain.AddSuccessStep commandChain(Runnable... runnables) {
        return new CommandChain.Builder(runnables);
    }

}
