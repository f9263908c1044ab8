package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * Assigns each database of an SqlModel at most one new error state, from the outcome of the SQL
 * writer components in a backup's VSS tree.
 */
public class SqlErrorStateCalculator implements VssErrorStateCalculator<SqlModel> {

  private final SqlPathSupport sqlPathSupport;
  private final SystemService systemService;

  /**
   * Constructor
   */
  public SqlErrorStateCalculator(SqlPathSupport sqlPathSupport, SystemService systemService) {
    this.sqlPathSupport = sqlPathSupport;
    this.systemService = systemService;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SqlModel calculate(SqlModel inputModel, VssTreeModel backupTreeModel) {
    // Built once per call so each database needs only a map lookup.
    Map<TreePath, VssWriterComponent> writerComponentMap = this.getWriterComponentMap(backupTreeModel);
    determineSqlErrors(inputModel, writerComponentMap);
    // The databases of the input model are changed in place, and the same model object is
    // returned.
    return inputModel;
  }

  /**
   * Maps the paths of the explicitly included SQL writer components to their backup components.
   */
  private Map<TreePath, VssWriterComponent> getWriterComponentMap(VssTreeModel vssTreeModel) {
    // A backup without the SQL writer gives an empty map, so no database is then marked as a
    // failed backup.
    if (!vssTreeModel.getWriterClassIds().contains(SqlInfo.SQL_WRITER_CLASS_ID)) {
      return Collections.emptyMap();
    }

    Map<TreePath, VssWriterComponent> map = Maps.newHashMap();
    VssTreeWriterModel writer = vssTreeModel.getWriterById(SqlInfo.SQL_WRITER_CLASS_ID);

    for (VssTreeWriterInstanceModel instanceModel : writer.getInstances()) {
      for (VssWriterComponentId componentId : instanceModel.getExplicitlyIncludedComponentsForBackup()) {
        VssTreeComponentModel componentModel = vssTreeModel.getComponentById(componentId);
        // Components without a backup component are left out, so their paths do not count as
        // failed.
        if (!componentModel.getBackupComponent().isPresent()) {
          continue;
        }
        map.put(componentModel.getPath(), componentModel.getBackupComponent().get());
      }
    }

    return map;
  }

  /**
   * @param vssDatabasePath TreePath of node registered for backup
   * @return <code>true</code> if vssWriterMetaData tree corresponds to a failed database backup
   */
  private boolean databaseBackupFailed(Map<TreePath, VssWriterComponent> writerComponentMap, TreePath vssDatabasePath) {
    Optional<VssWriterComponent> component = Optional.fromNullable(writerComponentMap.get(vssDatabasePath));
    // A path absent from the map is not treated as a failed backup.
    if (component.isPresent()) {
      java.util.Optional<Boolean> backupSucceeded = component.get().getBackupSucceeded();
      // A missing success flag counts as a failure, the same as an explicit false.
      if (!backupSucceeded.isPresent() || (backupSucceeded.get() == false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return The short hostname from the local machine.
   */
  private String getHostNameNetBIOS() {
    return systemService.getShortHostName();
  }

  /**
   * This is where the error states of all databases in the model are determined.
   */
  private void determineSqlErrors(SqlModel model, Map<TreePath, VssWriterComponent> writerComponentMap) {
    // The host name stored in the model is compared with the current short host name to detect a
    // renamed machine.
    TreePath oldHostServerPath = sqlPathSupport.getHostServerPath(model.getHostName());
    TreePath newHostServerPath = sqlPathSupport.getHostServerPath(getHostNameNetBIOS());


    for (Server server : model.getServers()) {
      for (Instance instance : server.getInstances()) {
        for (Database database : instance.getDatabases()) {

          TreePath vssDatabasePath = sqlPathSupport.getVssDatabasePath(server, instance, database);

          /* Check if the writer failed backing up the database. */
          if (databaseBackupFailed(writerComponentMap, vssDatabasePath)) {
            database.setError(java.util.Optional.of(Database.Error.BACKUP_FAILED));
            // Checks run in priority order, and each continue keeps the first error found: a
            // failed backup, then master, then server rename.
            continue;
          }

          /* Check if the selected database is a Master database. These cannot be restored. */
          if (sqlPathSupport.isMasterDatabase(database)) {
            database.setError(java.util.Optional.of(Database.Error.MASTER_NOT_RESTORABLE));
            continue;
          }

          /* Check if the hostname has changed. If this is the case its necessary to inspect the location of the vss database in the backup tree and check the primary host key against the current hostname */
          if (!oldHostServerPath.equals(newHostServerPath)) {
            // Only servers whose path equals the old host's server path are flagged. Databases
            // matching no check get no setError call at all.
            if (oldHostServerPath.equals(sqlPathSupport.getSqlServerPath(server))) {
              database.setError(java.util.Optional.of(Database.Error.SERVER_NAME_CHANGED));
            }
          }
        }
      }
    }

  }



}
