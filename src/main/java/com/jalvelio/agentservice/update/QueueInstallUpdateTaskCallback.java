/*
 * Receives the absolute path of the downloaded update JAR for queueing.
 */
package com.jalvelio.agentservice.update;

public interface QueueInstallUpdateTaskCallback {
    boolean queueUpdateTask(String jarPath);
}
