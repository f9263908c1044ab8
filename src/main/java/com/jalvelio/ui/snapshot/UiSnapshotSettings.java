/*
 * Spring builds the component through its only constructor, which needs no @Autowired because it
 * is the single one, and matches each argument by its distinct type. Each setting object is stored
 * unchanged, and the getters hand back those same references, so callers see the live setting
 * object rather than a copy.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.ui.settings.SnapshotBackupEnabledSetting;
import com.jalvelio.ui.settings.SnapshotBackupFullModeSetting;
import com.jalvelio.ui.settings.SnapshotDiskBackupPathSetting;
import com.jalvelio.ui.settings.SnapshotDiskBackupSetting;
import com.jalvelio.ui.settings.SnapshotDiskBackupVerifySetting;
import com.jalvelio.ui.settings.SnapshotDiskRestorePathSetting;
import com.jalvelio.ui.settings.SnapshotDiskRestoreShowSetting;
import com.jalvelio.ui.settings.SnapshotServerBackupSetting;

import org.springframework.stereotype.Component;

/**
 * Groups the eight snapshot backup and restore setting beans behind one Spring component. The
 * getters are package-private, so only classes in com.jalvelio.ui.snapshot can reach them.
 */
@Component
public class UiSnapshotSettings
{
   
   /**
    * The arguments are not checked for null. A null would only surface later, when a caller of the
    * matching getter uses the result.
    */
   UiSnapshotSettings( SnapshotBackupEnabledSetting snapshotBackupEnabledSetting,
                       SnapshotBackupFullModeSetting snapshotBackupFullModeSetting,
                       SnapshotDiskBackupVerifySetting snapshotDiskBackupVerifySetting,
                       SnapshotDiskBackupPathSetting snapshotDiskBackupPathSetting,
                       SnapshotServerBackupSetting snapshotServerBackupSetting,
                       SnapshotDiskBackupSetting snapshotDiskBackupSetting,
                       SnapshotDiskRestoreShowSetting snapshotDiskRestoreShowSetting,
                       SnapshotDiskRestorePathSetting snapshotDiskRestorePathSetting )
   {
      
      // The fields are assigned in the same order as the parameters, but the order carries no
      // meaning, because each field has its own type.
      this.snapshotBackupEnabledSetting = snapshotBackupEnabledSetting;
      this.snapshotBackupFullModeSetting = snapshotBackupFullModeSetting;
      this.snapshotDiskBackupVerifySetting = snapshotDiskBackupVerifySetting;
      this.snapshotDiskBackupPathSetting = snapshotDiskBackupPathSetting;
      this.snapshotServerBackupSetting = snapshotServerBackupSetting;
      this.snapshotDiskBackupSetting = snapshotDiskBackupSetting;
      this.snapshotDiskRestoreShowSetting = snapshotDiskRestoreShowSetting;
      this.snapshotDiskRestorePathSetting = snapshotDiskRestorePathSetting;
   }
   
   /**
    * Each getter returns the injected reference itself. Any change the setting object holds
    * internally is therefore visible to every caller that fetched it.
    */
   SnapshotBackupEnabledSetting getSnapshotBackupEnabledSetting()
   {
      
      return snapshotBackupEnabledSetting;
   }
   
   SnapshotBackupFullModeSetting getSnapshotBackupFullModeSetting()
   {
      
      return snapshotBackupFullModeSetting;
   }
   
   SnapshotDiskBackupVerifySetting getSnapshotDiskBackupVerifySetting()
   {
      
      return snapshotDiskBackupVerifySetting;
   }
   
   SnapshotDiskBackupPathSetting getSnapshotDiskBackupPathSetting()
   {
      
      return snapshotDiskBackupPathSetting;
   }
   
   SnapshotServerBackupSetting getSnapshotServerBackupSetting()
   {
      
      return snapshotServerBackupSetting;
   }
   
   SnapshotDiskBackupSetting getSnapshotDiskBackupSetting()
   {
      
      return snapshotDiskBackupSetting;
   }
   
   SnapshotDiskRestoreShowSetting getSnapshotDiskRestoreShowSetting()
   {
      
      return snapshotDiskRestoreShowSetting;
   }
   
   SnapshotDiskRestorePathSetting getSnapshotDiskRestorePathSetting()
   {
      
      return snapshotDiskRestorePathSetting;
   }
   
   /**
    * The fields are not final, yet only the constructor writes them. They hold one value from
    * construction onward.
    */
   private SnapshotBackupEnabledSetting snapshotBackupEnabledSetting;
   private SnapshotBackupFullModeSetting snapshotBackupFullModeSetting;
   private SnapshotDiskBackupVerifySetting snapshotDiskBackupVerifySetting;
   private SnapshotDiskBackupPathSetting snapshotDiskBackupPathSetting;
   private SnapshotServerBackupSetting snapshotServerBackupSetting;
   private SnapshotDiskBackupSetting snapshotDiskBackupSetting;
   private SnapshotDiskRestoreShowSetting snapshotDiskRestoreShowSetting;
   private SnapshotDiskRestorePathSetting snapshotDiskRestorePathSetting;
}
