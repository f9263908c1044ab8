/*
 * Moves each accumulator through three lists, pending, busy and done, as add, started and done are
 * called, and reports every accumulator's progress tagged with the list it is in. The three
 * mutators are synchronized with one another. getProgress takes no lock and relies on the
 * copy-on-write lists, each of which iterates over its own snapshot.
 */
package com.jalvelio;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public class ProgressTracker<P>
{
    private final CopyOnWriteArrayList<StatisticsAccumulator<P, ?>> pending = Lists.newCopyOnWriteArrayList();
    private final CopyOnWriteArrayList<StatisticsAccumulator<P, ?>> busy = Lists.newCopyOnWriteArrayList();
    private final CopyOnWriteArrayList<StatisticsAccumulator<P, ?>> done = Lists.newCopyOnWriteArrayList();

    public synchronized void add(StatisticsAccumulator<P, ?> statisticsAccumulator)
    {
        pending.add(statisticsAccumulator);
    }

    public synchronized void started(StatisticsAccumulator<P, ?> statisticsAccumulator)
    {
        // remove matches by equals and does nothing if the accumulator was never added, so started
        // works without a prior add.
        pending.remove(statisticsAccumulator);
        busy.add(statisticsAccumulator);
    }

    public synchronized void done(StatisticsAccumulator<P, ?> statisticsAccumulator)
    {
        busy.remove(statisticsAccumulator);
        done.add(statisticsAccumulator);
    }

    @SuppressWarnings("unchecked")
    public Iterable<ProgressWithStatus<P>> getProgress()
    {
        // Returns a lazy view: toProgress runs only when the result is iterated, and each list is
        // read only when iteration reaches it, so the three lists are not read at one instant.
        return Iterables.concat(Iterables.transform(pending, AddStatusToProgressFunction.PENDING),
            Iterables.transform(busy, AddStatusToProgressFunction.BUSY),
            Iterables.transform(done, AddStatusToProgressFunction.DONE));
    }

    private static class AddStatusToProgressFunction<A extends StatisticsAccumulator<P, ?>, P> implements
        Function<A, ProgressWithStatus<P>>
    {
        private static final AddStatusToProgressFunction PENDING = new AddStatusToProgressFunction(
            ProgressWithStatus.Status.PENDING);
        private static final AddStatusToProgressFunction BUSY = new AddStatusToProgressFunction(
            ProgressWithStatus.Status.BUSY);
        private static final AddStatusToProgressFunction DONE = new AddStatusToProgressFunction(
            ProgressWithStatus.Status.DONE);

        private final ProgressWithStatus.Status status;

        private AddStatusToProgressFunction(ProgressWithStatus.Status status)
        {
            this.status = status;
        }

        @Nullable
        @Override
        public ProgressWithStatus<P> apply(@Nullable A input)
        {
            // The shared raw instances are typed per call, hence the unchecked suppression above;
            // a null element maps to null.
            return input == null ? null : new ProgressWithStatus<P>(status, input.toProgress());
        }
    }
}
