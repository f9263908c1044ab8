package com.jalvelio.service.selectionmodel;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

/**
 * Fixed file set that names one File for each of seven content-set keys, for
 * SelectionModelEditorContentSet to read. The Files are stored exactly as given. Whether a file
 * exists is checked later by the content set through FileService, so a missing file just leaves
 * its key out of the loaded content.
 */
public class BackupClientSelectionModelEditorFileSet implements SelectionModelEditorFileSet {

   private final File backupSetFile;
   private final File filtersFile;
   private final File      exclusionsFile;
   private final File      profiledFile;
   private final File      lockDownFile;
   private final File      profiledLockDownFile;
   private final File      userSettingsFile;

   /**
    * All seven parameters are Files, so callers must keep this order: backup set, filters,
    * exclusions, profiled, lock-down, profiled lock-down, user settings.
    */
   public BackupClientSelectionModelEditorFileSet(final File backupSetFile, final File filtersFile, final File exclusionsFile,
                                                  final File profiledFile, final File lockDownFile, final File profiledLockDownFile,
                                                  final File userSettingsFile) {
      this.backupSetFile = backupSetFile;
      this.filtersFile = filtersFile;
      this.exclusionsFile = exclusionsFile;
      this.profiledFile = profiledFile;
      this.lockDownFile = lockDownFile;
      this.profiledLockDownFile = profiledLockDownFile;
      this.userSettingsFile = userSettingsFile;
   }

   private File getBackupSetFile() {
      return backupSetFile;
   }

   private File getFiltersFile() {
      return filtersFile;
   }

   private File getExclusionsFile() {
      return exclusionsFile;
   }

   private File getProfiledFile() {
      return profiledFile;
   }

   private File getLockDownFile() {
      return lockDownFile;
   }

   private File getProfiledLockDownFile() {
      return profiledLockDownFile;
   }

   private File getUserSettingsFile() {
      return userSettingsFile;
   }

   @Override
   public Map<ContentSetKey, File> getFileSet() {
      // A new HashMap is built on each call, so callers can change the result without affecting
      // this object. Every one of the seven keys is put, even when its File is null.
      final Map<ContentSetKey, File> files = Maps.newHashMap();
      files.put(ContentSetKey.BACKUP_SET, this.getBackupSetFile());
      files.put(ContentSetKey.EXCLUSIONS, this.getExclusionsFile());
      files.put(ContentSetKey.FILTERS, this.getFiltersFile());
      files.put(ContentSetKey.LOCK_DOWN, this.getLockDownFile());
      files.put(ContentSetKey.PROFILED, this.getProfiledFile());
      files.put(ContentSetKey.PROFILED_LOCK_DOWN, this.getProfiledLockDownFile());
      files.put(ContentSetKey.USER_SETTINGS, this.getUserSettingsFile());
      return files;
   }
}
