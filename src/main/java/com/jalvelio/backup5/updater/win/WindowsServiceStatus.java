package com.jalvelio.backup5.updater.win;

/**
 * The service states "sc query" reports, each found by its name in the STATE line of the output.
 */
enum WindowsServiceStatus
{
    STOPPED("STOPPED"),
    START_PENDING("START_PENDING"),
    STOP_PENDING("STOP_PENDING"),
    RUNNING("RUNNING"),
    CONTINUE_PENDING("CONTINUE_PENDING"),
    PAUSE_PENDING("PAUSE_PENDING"),
    PAUSED("PAUSED"),
    /** Last, so it is the answer whenever no other state is in the output. */
    UNKNOWN("UNKNOWN");

    private final String key;

    WindowsServiceStatus(final String key)
    {
        this.key = key;
    }

    String getKey()
    {
        return key;
    }
}
