/*
 * Base for the NT backup plugins: checks the operating system's NT backup support once and caches
 * the answer for subclasses.
 */
package com.jalvelio.backup5.plugin.ntbackup;

import com.jalvelio.agentframework.plugin.AbstractPlugin;
import com.jalvelio.util.os.OperatingSystem;

import java.util.jar.Manifest;

public abstract class AbstractNtPlugin extends AbstractPlugin {

  /**
   * Null until isNtSupported first runs.
   */
  private Boolean ntSupported = null;

  public AbstractNtPlugin(Manifest manifest, String uid) {
    super(manifest, uid);
  }

  protected boolean isNtSupported() {
    if (ntSupported == null) {
      ntSupported = Boolean.valueOf(OperatingSystem.supportsNtBackup());
    }
    return ntSupported.booleanValue();
  }
}
