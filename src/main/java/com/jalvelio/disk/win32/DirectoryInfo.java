package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

/**
 * Common read view over directory listing records, so callers can treat each record layout alike.
 */
interface DirectoryInfo {

  long getLastWriteTime();

  long getChangeTime();

  long getEndOfFile();

  int getFileAttributes();

  String getFileName();

  ExtraData getBasicInfo();
}
