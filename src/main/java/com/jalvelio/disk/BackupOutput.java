/*
 * Declares a whole backup's output: an output per volume, the layout written at open and again at
 * done, metadata files, and deletion of everything written.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.layout.Layout;
import com.jalvelio.scan.Volume;

import java.io.IOException;
import java.nio.file.Path;

public interface BackupOutput {

  BackupVolumeOutput openVolumeOutput(final Volume volume);

  void open(Layout layout) throws IOException;

  void done(Layout layout) throws IOException;

  void delete() throws IOException;

  Path getMetaPath();

  void saveMeta(TreePath path, byte[] contents) throws IOException;

}
