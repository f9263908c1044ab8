/*
 * Mirrors transfer progress into an ActivityInfo. Each progress call sets the position to the
 * value given, so callers must pass a running position, not an increment.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.dto.tasks.ActivityInfo;

class ActivityProgressCallback implements ProgressCallback {

  private final ActivityInfo activity;

  ActivityProgressCallback(ActivityInfo activity) {
    this.activity = activity;
  }

  public void total(long totalSize) {
    activity.setTotal(totalSize);
  }

  @Override
  public void progress(long size) {
    activity.setPosition(size);
  }

}
