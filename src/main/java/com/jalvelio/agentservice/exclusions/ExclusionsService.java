/*
 * Reads and writes a user's backup exclusions, which live in three places. The lock-down property
 * store holds the enforced file patterns and the exclude-before date. The ExcludedList singleton
 * holds the enforced folders. UserSettings keeps the saved file and folder lists, even while they
 * are disabled. Each getter prefers the enforced value and falls back to the saved setting when
 * that value is empty, so "enabled" means "non-empty in the enforcing store". Writes go through a
 * Patch from startUserExclusionPatch, whose apply() saves user settings, then the lock-down store,
 * then ExcludedList; profiled values come from a separate store and are only read here.
 */
package com.jalvelio.agentservice.exclusions;

import com.jalvelio.agentframework.core.ClientEditionService;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.collector.ExcludedList;
import com.jalvelio.common.StringResource;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.web.exclusions.ExclusionsModel;
import com.jalvelio.web.exclusions.UserExclusionsPatch;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExclusionsService implements ExclusionsModel {

    /**
     * The zone is needed because formatting an Instant has no date fields without one. Dates are
     * stored as whole days in the system default zone.
     */
    private static final DateTimeFormatter storeDateFormat =
         DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    /**
     * Lock-down store keys: the enforced file patterns joined with ';' and the exclude-before day
     * as yyyy-MM-dd.
     */
    private static final String EXCLUDE_FILES_PROPERTY = "filetypes";
    private static final String EXCLUDE_DATE_PROPERTY = "excludedate";

    /**
     * This is the same key as EXCLUDE_DATE_PROPERTY, but it is read from the profiled store rather
     * than the lock-down store.
     */
    private static final String PROFILED_EXCLUDE_DATE_PROPERTY = "excludedate";
    /**
     * Profiled exclusions are split on ',' rather than the ';' used for user file patterns.
     */
    private static final String PROFILED_EXCLUDE_PROPERTY = "exclusions";

    private final AccountSettingsManager accountSettingsManager;
    private final StringResource stringResource;
    /**
     * apply() hands this store a freshly built Properties, and the file and date getters read it
     * back.
     */
    private final PropertyStore lockDownPropertyStore;
    /**
     * Only read by this class, through getProfiledExclusions and
     * getProfiledFileExclusionBeforeDate.
     */
    private final PropertyStore profiledPropertyStore;

    //------------------------------------------------------------------------------------------------------------

    @Autowired
    public ExclusionsService(AccountSettingsManager accountSettingsManager, StringResource stringResource){
        this.accountSettingsManager = accountSettingsManager;
        this.stringResource = stringResource;

        // Both stores are fetched once here. The lock-down store depends on the client edition.
        lockDownPropertyStore = PropertyStore.getLockDownPropertyStore(ClientEditionService.INSTANCE);
        profiledPropertyStore = PropertyStore.getProfiledUserPropertyStore();
    }

    //------------------------------------------------------------------------------------------------------------

    private Properties exclusionProperties() {
        // Fetched on each read rather than held in a field, so every getter asks the store again.
        return lockDownPropertyStore.getProperties();
    }

    //------------------------------------------------------------------------------------------------------------

    private Properties profiledProperties() {
        return profiledPropertyStore.getProperties();
    }

    //------------------------------------------------------------------------------------------------------------

    private UserSettings userSettings() {
        // Both the saved-list getters and Patch.apply() go through the manager's current
        // UserSettings.
        return accountSettingsManager.getUserSettings();
    }

    //------------------------------------------------------------------------------------------------------------

    private List<String> getEnabledUserFileExclusions() {
        Properties exclusionProperties = exclusionProperties();
        // A null default means a missing key and an empty value both lead to an empty list below.
        String exclusionString = exclusionProperties.getProperty(EXCLUDE_FILES_PROPERTY, null);

        // Splitter without omitEmptyStrings keeps empty pieces, so "a;;b" gives ["a", "", "b"] and
        // "a;" gives ["a", ""].
        return Strings.isNullOrEmpty(exclusionString)
                ? Collections.emptyList()
                : Splitter.on(";").splitToList(exclusionString);
    }

    //------------------------------------------------------------------------------------------------------------

    private List<String> getEnabledUserFolderExclusions() {
        // Folder exclusions come from the ExcludedList singleton, not from any property store.
        List<String> excludedFolders = ExcludedList.getInstance().getExcludedDirs();
        return !excludedFolders.isEmpty()
            ? excludedFolders
            : Collections.emptyList();
    }

    //------------------------------------------------------------------------------------------------------------

    private List<String> getSavedDelimitedUserSettingAsList(UserSetting setting, String delimiter) {
        // A missing or empty setting gives an empty list; otherwise the split keeps empty pieces,
        // as with the lock-down list.
        String delimitedSetting = setting.getString(userSettings());

        return Strings.isNullOrEmpty(delimitedSetting)
            ? Collections.emptyList()
            : Splitter.on(delimiter).splitToList(delimitedSetting);
    }

    //------------------------------------------------------------------------------------------------------------

    private List<String> getSavedUserFileExclusionList() {
        // Saved file patterns use ';', the same separator that apply() joins them with.
        return getSavedDelimitedUserSettingAsList(UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC, ";");
    }

    //------------------------------------------------------------------------------------------------------------

    private List<String> getSavedUserFolderExclusionList() {
        // Saved folder lists use '*' as their separator, while file lists use ';'.
        return getSavedDelimitedUserSettingAsList(UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC, "*");
    }

    //------------------------------------------------------------------------------------------------------------



    private static Optional<Instant> loadOptionalDateFromProperties(Properties properties, String propertyStoreName, String propertyName) {
        // A missing key and an empty value both give Optional.empty(); only a non-empty value is
        // parsed.
        String dateString = properties.getProperty(propertyName, null);

        boolean dateExclusionsApply = !Strings.isNullOrEmpty(dateString);

        if (dateExclusionsApply) {
            try {
                return Optional.of(dateStringToInstant(dateString));
            } catch (DateTimeParseException e) {
                // The parse error is printed and then rethrown, so every getter built on this
                // method can throw DateTimeParseException.
                e.printStackTrace();
                throw e;
            }
        }
        return Optional.empty();
    }

    //------------------------------------------------------------------------------------------------------------

    private static Instant dateStringToInstant(String dateString) {
        // A yyyy-MM-dd string becomes midnight at the start of that day in the system default
        // zone.
        return LocalDate.from(storeDateFormat.parse(dateString))
            .atStartOfDay()
            .atZone(storeDateFormat.getZone())
            .toInstant();
    }

    //------------------------------------------------------------------------------------------------------------

    private static String instantToDateString(Instant instant) {
        // This keeps only the calendar day, so any instant within a day is written as that day. It
        // reads back as that day's midnight.
        return storeDateFormat.format(instant);
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public UserExclusionsPatch startUserExclusionPatch() {
        // The builder collects values and writes nothing until apply(). Unset flags default to
        // false, so anything not enabled is written as disabled. Both lists must be set before
        // apply(), because String.join rejects a null list.
        class Patch implements UserExclusionsPatch {

            private boolean fileExclusionsEnabled;
            private List<String> fileExclusionList;
            private boolean folderExclusionsEnabled;
            private List<String> folderExclusionList;
            private Instant excludeFilesBeforeDate;

            @Override
            public UserExclusionsPatch setFileExclusionEnabled(boolean fileExclusionsEnabled) {
                this.fileExclusionsEnabled = fileExclusionsEnabled;
                return this;
            }

            @Override
            public UserExclusionsPatch setFileExclusions(List<String> fileExclusionList) {
                this.fileExclusionList = fileExclusionList;
                return this;
            }

            @Override
            public UserExclusionsPatch setFolderExclusionsEnabled(boolean folderExclusionsEnabled) {
                this.folderExclusionsEnabled = folderExclusionsEnabled;
                return this;
            }

            @Override
            public UserExclusionsPatch setFolderExclusions(List<String> folderExclusionList) {
                this.folderExclusionList = folderExclusionList;
                return this;
            }

            @Override
            public UserExclusionsPatch setExcludeFilesBeforeDate(Instant excludeFilesBeforeDate) {
                // A null date is rejected here. If the date is never set, apply() omits the date
                // property.
                this.excludeFilesBeforeDate = Preconditions.checkNotNull(excludeFilesBeforeDate);
                return this;
            }

            @Override
            public void apply() throws IOException {

                // LinkedHashMap keeps insertion order for the settings handed to
                // UserSettings.putAll.
                Map<String, Object> userProperties = new LinkedHashMap<>();
                // Only the keys put here reach the lock-down store, so a disabled or empty file
                // list, or an unset date, adds nothing for that key.
                Properties excludedProperties = new Properties();

                //Grab the delimited string values
                String fileExclusionsString = String.join(";", fileExclusionList);
                // The saved lists are joined whether or not their exclusions are enabled, so the
                // user's entries survive being disabled and come back through the getters'
                // fallback.
                String folderExclusionsString = String.join("*", folderExclusionList);

                //Populate the user exclusions; an empty list clears the saved one
                UserSetting.BACKUP_EXCLUSION_FILTERS_SPEC.setValue(userProperties, fileExclusionsString);
                UserSetting.BACKUP_EXCLUSION_FOLDERS_SPEC.setValue(userProperties, folderExclusionsString);

                //Populate any exclusions
                if (fileExclusionsEnabled && !fileExclusionsString.isEmpty()) {
                    // Enabled with an empty list writes no key, so isUserFileExclusionsEnabled
                    // afterwards reports false, just as if the list had been disabled.
                    excludedProperties.put(EXCLUDE_FILES_PROPERTY, fileExclusionsString);
                }
                if (excludeFilesBeforeDate != null) {
                    // Written as a whole day, so after a round trip the getter returns that day's
                    // start in the system default zone.
                    excludedProperties.put(EXCLUDE_DATE_PROPERTY, instantToDateString(excludeFilesBeforeDate));
                }

                //Apply everything.
                //UserSettings and ExcludeList must succeed, lockdownPropertyStore does not throw IOException on fail.
                applyUserPropertiesTo(userProperties, userSettings());
                // Runs only after user settings were saved, because a failed save throws out of
                // apply() before this. ExcludedList is written last, so if its save fails, the
                // other two stores already hold the new values.
                applyExclusionsTo(excludedProperties, lockDownPropertyStore);
                applyFolderExclusionsTo(ExcludedList.getInstance());
            }

            /**
             * Settings are merged with putAll before save(), and a save IOException is wrapped
             * with the label "UserSettings" for the string resource.
             */
            private void applyUserPropertiesTo(Map<String, Object> properties, UserSettings userSettings) throws IOException {
                userSettings.putAll(properties);
                try {
                    userSettings.save();
                } catch (IOException ex) {
                    throw new UserExclusionsPatchFailedException(stringResource, "UserSettings", ex);
                }
            }

            /**
             * Declares no checked exception, so this step cannot stop apply() with an IOException.
             */
            private void applyExclusionsTo(Properties properties, PropertyStore lockDownPropertyStore) {
                lockDownPropertyStore.setProperties(properties);
            }

            /**
             * ExcludedList.save() reports failure as false rather than throwing, so the false is
             * turned into an exception labelled "ExcludeList".
             */
            private void applyFolderExclusionsTo(ExcludedList instance) throws IOException {
                // When folder exclusions are disabled, an empty list is stored. The getters then
                // fall back to the saved user setting.
                List<String> excludedResult = folderExclusionsEnabled ? folderExclusionList : Collections.emptyList();
                instance.setExcludedFolders(excludedResult);
                if (!instance.save()) {
                    throw new UserExclusionsPatchFailedException(stringResource, "ExcludeList");
                }
            }
        }

        // Each call returns a new Patch with all flags false and all values null, so patches share
        // nothing but the stores they write.
        return new Patch();
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public List<String> getProfiledExclusions() {
        // A null default makes a missing key and an empty value both give an empty list.
        String profiledExclusions =
            profiledProperties().getProperty(PROFILED_EXCLUDE_PROPERTY,null);

        boolean profiledExclusionsApply = !Strings.isNullOrEmpty(profiledExclusions);

        if(profiledExclusionsApply){
            // Empty pieces are kept, so "a,,b" yields ["a", "", "b"].
            return Splitter.on(",").splitToList(profiledExclusions);
        }
        else{
            return Collections.emptyList();
        }
    }

//------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isUserFileExclusionsEnabled() {
        // Any non-empty property splits into at least one element, so this is true exactly when
        // the lock-down store has a non-empty file pattern value.
        return !getEnabledUserFileExclusions().isEmpty();
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public List<String> getUserFileExclusions() {
        // The enabled list takes precedence. The saved setting is shown only while file exclusions
        // are disabled.
        List<String> enabledExclusions = getEnabledUserFileExclusions();
        // With "*.tmp;*.log" in the lock-down store, both patterns are returned. With the key
        // absent, the saved ';'-separated user setting is split and returned instead.
        return enabledExclusions.isEmpty()
            ? getSavedUserFileExclusionList()
            : enabledExclusions;
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isUserFolderExclusionsEnabled() {
        // Folder exclusions count as enabled exactly when ExcludedList holds at least one folder.
        return !getEnabledUserFolderExclusions().isEmpty();
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public List<String> getUserFolderExclusions() {
        // The same fallback applies to folders: an empty ExcludedList sends the caller to the
        // saved '*'-separated setting, which is what apply() stores there when folder exclusions
        // are disabled.
        List<String> enabledExclusions = getEnabledUserFolderExclusions();
        return enabledExclusions.isEmpty()
            ? getSavedUserFolderExclusionList()
            : enabledExclusions;
    }
    //------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isUserFileExclusionsBeforeDateEnabled() {
        // This can throw DateTimeParseException if the stored date is malformed.
        return getUserFileExclusionsBeforeDate().isPresent();
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public Optional<Instant> getUserFileExclusionsBeforeDate() {
        // Reads the exclude-before day from the lock-down store, as written by apply(). Its
        // absence gives Optional.empty().
        return loadOptionalDateFromProperties(exclusionProperties(), "userExclusions", EXCLUDE_DATE_PROPERTY);
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public Optional<Instant> getProfiledFileExclusionBeforeDate() {
        // The same parsing and error behaviour as the user date, applied to the profiled store,
        // which this class never writes.
        return loadOptionalDateFromProperties(profiledProperties(), "profiledExclusions", PROFILED_EXCLUDE_DATE_PROPERTY);
    }

}
