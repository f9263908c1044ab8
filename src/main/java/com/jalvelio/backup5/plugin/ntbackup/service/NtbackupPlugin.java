/*
 * Registers backup and restore handlers with the framework's backup event dispatcher, but only
 * when NT backup is supported. Both handlers are built from the plugin's meta info in the
 * constructor, added in init and removed in stop.
 */
package com.jalvelio.backup5.plugin.ntbackup.service;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginLoadContext;
import com.jalvelio.backup5.plugin.ntbackup.AbstractNtPlugin;

import org.apache.log4j.Logger;

public class NtbackupPlugin extends AbstractNtPlugin {

  private static final Logger LOGGER = Logger.getLogger(NtbackupPlugin.class);



  public static final String PLUGIN_ID = "25";

  public final Manager fwManager;
  public final BackupHandler backupHandler;
  public final RestoreHandler restoreHandler;

  public NtbackupPlugin(PluginLoadContext loadContext) {
    super(loadContext.getManifest(), PLUGIN_ID);
    // Kept so that both init and stop can reach the same dispatcher.
    this.fwManager = loadContext.getApiManager();
    this.backupHandler = new BackupHandler(getMetaInfo());
    this.restoreHandler = new RestoreHandler(getMetaInfo());
  }

  public void init() throws PluginException {
    // Returning here leaves the handlers unregistered, and stop repeats the same cached check, so
    // it skips the removal too.
    if (!isNtSupported() ) {
      LOGGER.debug("NT Backup plugin is not supported for this OS");
      return;
    }
    fwManager.getCoreFactory().getBackupEventDispatcher().add(backupHandler);
    fwManager.getCoreFactory().getBackupEventDispatcher().add(restoreHandler);
  }

  public void stop() {
    if (isNtSupported()) {
      this.fwManager.getCoreFactory().getBackupEventDispatcher().remove(backupHandler);
      this.fwManager.getCoreFactory().getBackupEventDispatcher().remove(restoreHandler);
    }
  }
}
