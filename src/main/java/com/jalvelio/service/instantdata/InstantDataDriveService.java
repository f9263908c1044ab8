/*
 * Decides whether a volume serial belongs to an InstantData drive by reading the values of a
 * Windows registry key once, on first use, and caching the set of serials found. A registry entry
 * counts only when its name is the prefix plus a process id, and the path recorded in it starts
 * with the path of that running process. A failed lookup is logged and answered as not a drive.
 */
package com.jalvelio.service.instantdata;

import com.jalvelio.common.StringResource;
import com.jalvelio.process.win32.WindowsProcessService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether a volume is an InstantData drive, from the volume serials that InstantData lists in
 * the registry among the volumes not to back up.
 */
public class InstantDataDriveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataDriveService.class);
    private static final String INSTANT_DATA_REGISTRY_KEY = "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\VolumesNotToBackup";
    private static final String INSTANT_DATA_REGISTRY_KEY_PREFIX = "InstantData_";

    private final WindowsProcessService processService;
    private final WindowsRegistryService registry;
    private final StringResource stringResource;

    /**
     * Null until the first successful lookup, then kept for this object's lifetime, so later
     * registry changes are not seen.
     */
    private Set<Integer> serialIds = null;

    public InstantDataDriveService(WindowsProcessService processService, WindowsRegistryService registry, StringResource stringResource) {
        this.processService = processService;
        this.registry = registry;
        this.stringResource = stringResource;
    }

    boolean isInstantDataDrive(int volumeSerialId) {

        try {
            // If getSerialIds throws, the field stays null and the next call reads the registry
            // again.
            if (serialIds == null) {
                serialIds = getSerialIds();
            }

            boolean isInstantDataDrive = serialIds.contains(volumeSerialId);
            if (isInstantDataDrive) {
                LOGGER.debug("Detected InstantData\u00e2\u201e\u00a2 drive with volume serial: "+ volumeSerialId);
            }
            return isInstantDataDrive;
        } catch (Exception e) {
            LOGGER.error(stringResource.getString("could.not.determine.if.serial.0.is.an.instant.data.drive"), volumeSerialId, e);
            return false;
        }
    }

    private Set<Integer> getSerialIds() {
        Set<Integer> instantDataIds = Sets.newHashSet();

        // A missing key means no InstantData drives; the empty set is cached like any other.
        if (!registry.keyExists(WindowsRegistryRoot.HKLM, INSTANT_DATA_REGISTRY_KEY)) {
            return Collections.emptySet();
        }

        Map<String, Object> registryValues = registry.getValues(WindowsRegistryRoot.HKLM, INSTANT_DATA_REGISTRY_KEY);

        registryValues.entrySet()
                .stream()
                .filter(entry -> entry.getKey().startsWith(INSTANT_DATA_REGISTRY_KEY_PREFIX))
                .forEach(entry -> {
                    List<String> values = Lists.newArrayList();
                    try {
                        values.addAll(Arrays.asList((String[]) entry.getValue()));
                        // Parsed unsigned so serials above Integer.MAX_VALUE still fit, e.g.
                        // "4294967295" becomes -1, matching the signed int callers pass.
                        int volumeSerialId = Integer.parseUnsignedInt(values.get(0));
                        String expectedProcessPath = values.get(1);
                        // The process id is the entry name after the prefix, e.g.
                        // "InstantData_4120" gives 4120.
                        int processId = Integer.parseInt(entry.getKey().substring(INSTANT_DATA_REGISTRY_KEY_PREFIX.length()));
                        // Entries whose process has no path found are skipped.
                        processService.getProcessPath(processId).ifPresent(result -> {
                            if (expectedProcessPath.startsWith(result)) {
                                instantDataIds.add(volumeSerialId);
                            }
                        });
                    } catch (Exception e) {
                        String valueResult = Joiner.on(", ").join(values);
                        LOGGER.error(stringResource.getString("could.not.determine.instant.data.volume.serial.number.from.registry.0"), entry.getKey() + " - " + valueResult, e);
                    }
                });
        return instantDataIds;
    }
}
