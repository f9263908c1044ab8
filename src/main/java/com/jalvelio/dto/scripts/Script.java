package com.jalvelio.dto.scripts;

/**
 * A script the service runs around a task: whether it is on and the command line.
 */
public interface Script {

    boolean isEnabled();

    String getCommand();
}
