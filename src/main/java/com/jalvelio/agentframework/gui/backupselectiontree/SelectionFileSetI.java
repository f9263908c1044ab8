/*
 * Contract for a set of selected files: a root of directory nodes, path lookup that may create
 * nodes, XML export, missing-volume handling and an update check.
 */
package com.jalvelio.agentframework.gui.backupselectiontree;

import java.io.IOException;
import java.io.OutputStream;

public interface SelectionFileSetI {
  public DirInfoTreeNodeI getRoot();

  public boolean onMissingVolume(String name);

  public DirInfoTreeNodeI findNodeForPath(String path, final boolean create);

  public void toXML(OutputStream fos) throws IOException;

  public String[] getMissingVolumeNames();

  public SelectionFileSetI checkForUpdate();
}
