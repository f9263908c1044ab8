package com.jalvelio.backup5.updater.util;

/**
 * Receives the output of a child process one line at a time, without line terminators.
 */
public interface Output
{
    void raw(String text);
}
