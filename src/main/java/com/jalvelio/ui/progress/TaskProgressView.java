/*
 * Receives task lifecycle updates: start, progress status P, success S, error, cancellation, query
 * failure and missing task.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskErrorResult;

public interface TaskProgressView<P, S>
{
  void started();

  void progress(P status);

  void completed(S completion);

  void failed(TaskErrorResult errorResult);

  void cancelled();

  void responseFailed(String message);

  void missing();
}
