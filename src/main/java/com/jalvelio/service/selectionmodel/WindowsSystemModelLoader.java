/*
 * Reads the Windows registry to build a WindowsSystemModel, with the Spring bean chosen by
 * platform condition. On Windows, Impl treats each subkey of the HKLM ProfileList key as a SID,
 * keeps those with a ProfileImagePath value, and looks up each profile's TEMP variable, then
 * collects FilesNotToBackup values that are String arrays. Disabled, registered under
 * NotWindowsCondition, returns empty, and Impl also returns empty when JNA reports a non-Windows
 * platform. Missing registry keys give empty lists rather than errors.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.sun.jna.Platform;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

public interface WindowsSystemModelLoader {
    Optional<WindowsSystemModel> loadSystemModel();

    @Component
    @Conditional(WindowsCondition.class)
    class Impl implements WindowsSystemModelLoader {
        /**
         * The local system account SID; its TEMP is read from the machine-wide Session Manager
         * environment instead of a per-user key.
         */
        private static final String SYSTEM_USER_SID = "S-1-5-18";

        private final WindowsRegistryService windowsRegistryService;

        @SuppressWarnings("WeakerAccess")
        public Impl(WindowsRegistryService windowsRegistryService) {
            this.windowsRegistryService = windowsRegistryService;
        }

        @VisibleForTesting
        public List<UserProfile> loadProfileList() {
            String keyPath = "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList";
            if (!windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, keyPath)) {
                return Collections.emptyList();
            }

            // Each subkey name is taken as a SID and later stored as is.
            String[] keys = windowsRegistryService.getKeys(WindowsRegistryRoot.HKLM, keyPath);

            List<UserProfile> list = Lists.newArrayListWithExpectedSize(keys.length);
            for (String key : keys) {
                String valueName = "ProfileImagePath";
                String valueKeyPath = keyPath + "\\" + key;
                // Subkeys without ProfileImagePath are skipped, so the list can be shorter than
                // the key count.
                if (!windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, valueKeyPath, valueName)) {
                    continue;
                }

                String path = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, valueKeyPath, valueName);
                UserProfile info = new UserProfile();
                info.setSid(key);
                info.setProfileImagePath(path);
                // A missing TEMP value leaves the temp path null while the profile is still added.
                addProfileTempPath(info);
                list.add(info);
            }

            return list;
        }

        private void addProfileTempPath(UserProfile info) {
            // For ordinary users the TEMP value is looked up at <SID>\Environment under the user
            // root.
            String key = info.getSid() + "\\Environment";
            if (info.getSid().equals(SYSTEM_USER_SID)) {
                if (!windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "TEMP")) {
                    return;
                }

                String path = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "TEMP");
                info.setProfileTempPath(path);
            } else {
                // user
                if (!windowsRegistryService.valueExists(WindowsRegistryRoot.HKUSR, key, "TEMP")) {
                    return;
                }

                String tempPath = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKUSR, key, "TEMP");
                info.setProfileTempPath(tempPath);
            }
        }

        @VisibleForTesting
        public List<RegistryExclusion> loadFilesNotToBackup() {
            Map<String, Object> systemExclusions = getSystemExclusions();

            List<RegistryExclusion> list = Lists.newArrayListWithExpectedSize(systemExclusions.size());
            for (Map.Entry<String, Object> entry : systemExclusions.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Only String[] values are kept; e.g. a value named X holding [a, b] becomes one
                // RegistryExclusion with both strings, while a value of any other type is ignored.
                if (value instanceof String[]) {
                    RegistryExclusion r = new RegistryExclusion();
                    r.setName(key);
                    Collections.addAll(r.getExclusions(), (String[]) value);
                    list.add(r);
                }
            }

            return list;
        }

        private Map<String, Object> getSystemExclusions() {
            String keyPath = "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\FilesNotToBackup";
            if (!windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, keyPath)) {
                return Collections.emptyMap();
            }

            // All values of the key are fetched; loadFilesNotToBackup filters them by type.
            return windowsRegistryService.getValues(WindowsRegistryRoot.HKLM, keyPath);
        }

        @Override
        public Optional<WindowsSystemModel> loadSystemModel() {
            // Return Optional.empty() on non-Windows systems.
            if (!Platform.isWindows()) {
                return Optional.empty();
            }

            WindowsSystemModel windowsSystemModel = new WindowsSystemModel();

            // The getters create the model's lists, so addAll fills those same lists.
            windowsSystemModel.getProfileList().addAll(loadProfileList());
            windowsSystemModel.getRegistryExclusionList().addAll(loadFilesNotToBackup());

            return Optional.of(windowsSystemModel);
        }
    }

    /**
     * Chosen under NotWindowsCondition in place of Impl; callers then get no system model, and the
     * configurator falls back to an empty one.
     */
    @Component
    @Conditional(NotWindowsCondition.class)
    class Disabled implements WindowsSystemModelLoader {
        @Override
        public Optional<WindowsSystemModel> loadSystemModel() {
            // Return Optional.empty() on non-Windows systems.
            return Optional.empty();
        }
    }
}
