package com.jalvelio.backup5.updater.win;

/**
 * A change of service state: the state passed through on the way and the state that ends it.
 */
enum WindowsServiceStateTransition
{
    START(WindowsServiceStatus.START_PENDING, WindowsServiceStatus.RUNNING),
    STOP(WindowsServiceStatus.STOP_PENDING, WindowsServiceStatus.STOPPED);

    private final WindowsServiceStatus pending;
    private final WindowsServiceStatus done;

    WindowsServiceStateTransition(final WindowsServiceStatus pending, final WindowsServiceStatus done)
    {
        this.pending = pending;
        this.done = done;
    }

    boolean isPending(final WindowsServiceStatus status)
    {
        return status == pending;
    }

    boolean isDone(final WindowsServiceStatus status)
    {
        return status == done;
    }
}
