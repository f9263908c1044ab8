package com.jalvelio.restore;

import com.jalvelio.common.issue.IssueHandler;

import java.io.IOException;
import java.nio.file.Path;

// Handles items that need to be restored at next reboot.
public interface RestoreAtRebootItemTracker extends RestoreItemTracker {
  /**
   * Every call throws, so this only suits restores where no item is ever deferred to reboot.
   */
  RestoreAtRebootItemTracker EMPTY = outputPath -> {
    throw new UnsupportedOperationException();
  };

  interface PerRestore extends AutoCloseable {
    /**
     * Queueing and closing do nothing here, and every tracker it creates is the throwing EMPTY
     * one.
     */
    PerRestore EMPTY = new PerRestore() {
      @Override public RestoreAtRebootItemTracker create(Path rootPath,
          InterimPathFactory interimPathFactory) {
        return RestoreAtRebootItemTracker.EMPTY;
      }

      @Override public void queueItemsForRestore() {}

      @Override public void close() {}
    };

    RestoreAtRebootItemTracker create(Path itemsFile, InterimPathFactory interimPathFactory);

    void queueItemsForRestore() throws IOException;

    // Don't allow close() to throw.
    @Override
    void close();
  }

  interface PerApp {
    /**
     * Ignores both arguments and always returns PerRestore.EMPTY.
     */
    PerApp EMPTY = (issueHandler, token) -> PerRestore.EMPTY;

    PerRestore create(IssueHandler issueHandler, RestartRequiredToken token);
  }

  interface RestartRequiredToken {
    void restartRequired();
  }

  interface InterimPathFactory {
    // Get a temp directory (or file) for a given RestoreAtRebootItemTracker
    Path getInterimPath() throws IOException;
  }
}
