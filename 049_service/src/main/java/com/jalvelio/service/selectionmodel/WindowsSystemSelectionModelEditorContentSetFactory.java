/*
 * Collects the machine data that selection model editing relies on and packages it as a content
 * set. loadSet always serializes the process environment to Environment.json, and it adds the
 * profile list and the FilesNotToBackup rules as JSON entries only when loadSystemModel returns a
 * model. loadSystemModel reads the Windows registry through WindowsRegistryService.
 * loadProfileList takes each SID under the ProfileList key with its image path and, via
 * addProfileTempPath, its TEMP value, while loadFilesNotToBackup takes each multi-string value of
 * the FilesNotToBackup key. Off Windows no registry is read and the model is absent.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.sun.jna.Platform;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WindowsSystemSelectionModelEditorContentSetFactory implements SystemSelectionModelEditorContentSetFactory
    {
        /**
         * Well-known SID of the LocalSystem account, whose temp folder is read from the
         * machine-wide environment rather than a per-user hive.
         */
        public static final String SYSTEM_USER_SID = "S-1-5-18";

        private final TreePathFactory treePathFactory;

        private final ObjectMapper objectMapper;

        private final FileService fileService;

        private final SystemService systemService;

        private final WindowsRegistryService windowsRegistryService;

        public WindowsSystemSelectionModelEditorContentSetFactory(TreePathFactory treePathFactory, ObjectMapper objectMapper,
                FileService fileService, SystemService systemService, WindowsRegistryService windowsRegistryService)
            {
            this.treePathFactory = treePathFactory;
            this.objectMapper = objectMapper;
            this.fileService = fileService;
            this.systemService = systemService;
            this.windowsRegistryService = windowsRegistryService;
            }

        @Override
        public SelectionModelEditorContentSet loadSet(boolean defaultSet, SelectionModelEditorFileSet fileSet) throws IOException
            {
            ImmutableMap<String, String> environment = systemService.getEnvironment();

            List<ContentSetObjectEntry> contentSetObjectEntries = Lists.newArrayList();

            // The environment entry is written on every platform; a JSON serialization failure
            // surfaces as the declared IOException.
            contentSetObjectEntries.add(new ContentSetObjectEntry(ContentSetKey.ENVIRONMENT, treePathFactory.create("Environment.json"),
                    objectMapper.writeValueAsBytes(environment)));

            Optional<WindowsSystemModel> windowsSystemModel = loadSystemModel();

            // Profile and exclusion entries are added only on Windows; the same Optional is also
            // handed to the content set, where the configurator later consumes it.
            if (windowsSystemModel.isPresent())
                {
                WindowsSystemModel systemModel = windowsSystemModel.get();

                contentSetObjectEntries.add(new ContentSetObjectEntry(ContentSetKey.PROFILE_LIST,
                        treePathFactory.create("ProfileList.json"), objectMapper.writeValueAsBytes(systemModel.getProfileList())));
                contentSetObjectEntries.add(new ContentSetObjectEntry(ContentSetKey.REGISTRY_EXCLUSION_LIST,
                        treePathFactory.create("RegistryExcludes.json"),
                        objectMapper.writeValueAsBytes(systemModel.getRegistryExclusionList())));
                }

            return new SelectionModelEditorContentSet(treePathFactory, fileService, defaultSet, fileSet, windowsSystemModel,
                    contentSetObjectEntries);
            }

        @VisibleForTesting
        public List<UserProfile> loadProfileList()
            {
            // A missing ProfileList key yields an empty list rather than an error.
            if (!windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList"))
                {
                return Collections.emptyList();
                }

            // Each subkey name is a SID, such as S-1-5-18, and becomes the profile's SID.
            String[] keys = windowsRegistryService.getKeys(WindowsRegistryRoot.HKLM, "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList");

            List<UserProfile> list = Lists.newArrayListWithExpectedSize(keys.length);

            /**
             * Iterate over all users and get their image path. E.g SID-1-5-18 ->
             * C:\\windows\\System32\\config\\systemprofile
             */
            for (String key : keys)
                {
                // Subkeys without a ProfileImagePath value are skipped, so the list can be shorter
                // than keys.
                if (windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\" + key,
                        "ProfileImagePath"))
                    {
                    String path = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM,
                            "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\" + key, "ProfileImagePath");
                    UserProfile info = new UserProfile();
                    info.setSid(key);
                    info.setProfileImagePath(path);

                    // Must run after setSid, because the temp lookup is keyed by the SID.
                    addProfileTempPath(info);

                    list.add(info);
                    }
                }

            return list;
            }

        /**
         * Sets the profile's temp path when one is found and otherwise leaves it unset, which the
         * configurator's getExclusions treats as having no temp folder.
         */
        private void addProfileTempPath(UserProfile info)
            {
            // Per-user environment subkey in the form SID\Environment; it is used only in the
            // non-system branch.
            String key = info.getSid() + "\\Environment";

            // LocalSystem reads TEMP from the machine-wide Session Manager environment under HKLM.
            if (info.getSid().equals(SYSTEM_USER_SID))
                {
                if (!windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "TEMP"))
                    {
                    return;
                    }

                String path = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
                        "TEMP");

                info.setProfileTempPath(path);
                }
            else if (windowsRegistryService.keyExists(WindowsRegistryRoot.HKUSR, info.getSid()) && windowsRegistryService.valueExists(WindowsRegistryRoot.HKUSR, key, "TEMP"))
                {
                // Reached only when the SID's key exists under HKUSR and its Environment subkey
                // holds a TEMP value; otherwise the temp path stays unset.
                String tempPath = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKUSR, key, "TEMP");
                info.setProfileTempPath(tempPath);
                }
            }

        @VisibleForTesting
        public List<RegistryExclusion> loadFilesNotToBackup()
            {
            // A missing FilesNotToBackup key yields an empty list.
            if (!windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\FilesNotToBackup"))
                {
                return Collections.emptyList();
                }

            Map<String, Object> values = windowsRegistryService.getValues(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\FilesNotToBackup");

            List<RegistryExclusion> list = Lists.newArrayListWithExpectedSize(values.size());

            for (Map.Entry<String, Object> entry : values.entrySet())
                {
                String key = entry.getKey();
                Object value = entry.getValue();

                // Only multi-string values become rules: the value name becomes the rule name and
                // each string one exclusion pattern, while values of other types are ignored.
                if (value instanceof String[])
                    {
                    RegistryExclusion rule = new RegistryExclusion();

                    rule.setName(key);
                    Collections.addAll(rule.getExclusions(), (String[]) value);
                    list.add(rule);
                    }
                }

            return list;
            }

        @VisibleForTesting
        public Optional<WindowsSystemModel> loadSystemModel()
            {
            // Off Windows no registry access is attempted and callers get an empty Optional.
            if (!Platform.isWindows())
                {
                return Optional.empty();
                }

            // Both lists are filled from the registry again on every call; nothing is cached.
            WindowsSystemModel windowsSystemModel = new WindowsSystemModel();
            windowsSystemModel.getProfileList().addAll(loadProfileList());
            windowsSystemModel.getRegistryExclusionList().addAll(loadFilesNotToBackup());

            return Optional.of(windowsSystemModel);
            }
        }
