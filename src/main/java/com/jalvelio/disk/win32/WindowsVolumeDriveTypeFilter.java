package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import java.util.Set;

/**
 * Generates and maintains a set of drive types that are allowed.
 */
public class WindowsVolumeDriveTypeFilter implements VolumeFilter {
    /** Drive types that are accepted by this filter. */
    private final Set<DriveType> validDriveTypes;

    /**
     * Constructor.
     * @param driveTypesSetting String setting used to configure allowed drive types.
     * @param settingStore Reference to the settings.
     */
    public WindowsVolumeDriveTypeFilter(StringSetting driveTypesSetting, SettingStore settingStore) {
        // The allowed set is read once here. Later changes to the setting do not affect this
        // filter.
        this.validDriveTypes = getDriveTypesAllowed(driveTypesSetting, settingStore);
    }

    /**
     * Process a volume and decide whether it should be filtered.
     * @param information Volume information.
     * @return True to reject the volume, OR false to accept it.
     */
    public boolean filter(VolumeInformation information) {
        // A volume is rejected whenever its drive type is not in the set, including Unknown unless
        // Unknown is listed.
        return !validDriveTypes.contains(information.getDriveType());
    }

    /**
     * Return only allowed drive types
     * @param driveTypesSetting Drive types setting.
     * @param settingStore Reference to the settings.
     * @return Set of allowed drive types
     */
    private Set<DriveType> getDriveTypesAllowed(StringSetting driveTypesSetting, SettingStore settingStore) {
        // Reads the setting's current value from settingStore and parses it with
        // DriveType.parseDriveTypes.
        return DriveType.parseDriveTypes(driveTypesSetting.getValue(settingStore));
    }
}
