package com.jalvelio.shared.progress;

/**
 * A task's progress: position, total and message. The same as
 * {@link com.jalvelio.util.stream.Progress}, under the name the tasks use.
 */
public interface Progress extends com.jalvelio.util.stream.Progress {
}
