/*
 * Holds the three settings a GlobalContainerService copies at construction: the file service used
 * for all disk access, the root folder under which per-account global folders are made, and the
 * size threshold used by its check method.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.file.FileService;

import java.nio.file.Path;

public class GlobalContainerConfiguration {
  private final FileService fileService;
  private final Path path;
  /**
   * Inclusive lower bound: GlobalContainerService.check accepts a size equal to it.
   */
  private final long threshold;

  public GlobalContainerConfiguration(FileService fileService, Path path, long threshold) {
    this.fileService = fileService;
    this.path = path;
    this.threshold = threshold;
  }

  public FileService getFileService() {
    return fileService;
  }

  public Path getPath() {
    return path;
  }

  public long getThreshold() {
    return threshold;
  }
}
