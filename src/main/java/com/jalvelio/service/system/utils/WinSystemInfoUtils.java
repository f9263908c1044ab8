/*
 * Runs two PowerShell listing commands through a SystemInfoProvider and turns each JSON output
 * into a list of names. Both public methods share getNames and differ only in the command they
 * send and the SystemInfoType they tag it with. Every failure ends in a logged error and an empty
 * list, so callers never see an exception.
 */
package com.jalvelio.service.system.utils;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.system.SystemInfoProvider;
import com.jalvelio.service.system.SystemInfoProviderService;
import com.jalvelio.service.system.SystemInfoType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds which commands and modules the host's PowerShell offers, so that each section of the
 * system information can use a command that exists there.
 */
public final class WinSystemInfoUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(WinSystemInfoUtils.class);

    /**
     * Selecting only Name keeps each output entry down to the one property that getNames reads.
     */
    static final String AVAILABLE_COMMANDS = "Get-Command -CommandType Cmdlet, Function | Select-Object Name";
    /**
     * -ListAvailable covers installed modules, not just those already loaded in the session.
     */
    static final String AVAILABLE_MODULES = "Get-Module -ListAvailable | Select-Object Name";

    private WinSystemInfoUtils() {
    }

    public static List<String> getAvailableCommands(SystemInfoProvider provider, StringResource strRes, ObjectMapper objectMapper) {
        return getNames(provider, strRes, objectMapper, AVAILABLE_COMMANDS, SystemInfoType.AVAILABLE_COMMANDS);
    }

    public static List<String> getAvailableModules(SystemInfoProvider provider, StringResource strRes, ObjectMapper objectMapper) {
        return getNames(provider, strRes, objectMapper, AVAILABLE_MODULES, SystemInfoType.AVAILABLE_MODULES);
    }

    /**
     * The output is a JSON array of objects with a Name; a failed command gives an empty list.
     */
    private static List<String> getNames(SystemInfoProvider provider, StringResource strRes, ObjectMapper objectMapper,
            String command, SystemInfoType type) {
        try {
            Optional<byte[]> output = provider.getInfo(command, type);
            ImmutableList.Builder<String> names = ImmutableList.builder();
            // An empty Optional, as the DISABLED provider always returns, gives an empty list
            // without any logging.
            if (output.isPresent()) {
                // Iterating the tree walks the array's elements; each one is expected to be an
                // object.
                for (JsonNode entry : objectMapper.readTree(output.get())) {
                    // Entries with no Name or a null Name are skipped, so
                    // [{"Name":"Get-HotFix"},{"Name":null}] gives ["Get-HotFix"].
                    if (entry.hasNonNull("Name")) {
                        names.add(entry.get("Name").asText());
                    }
                }
            }
            return names.build();
        } catch (SystemInfoProviderService.CommandException | IOException ex) {
            // The message names the section through its task name, for example "Available
            // commands", and the full exception is logged with it.
            LOGGER.error(strRes.format("system.info.error.0.1", type.getTaskName(), ex.getMessage()), ex);
            // With an empty list, every contains check a caller makes is false.
            return ImmutableList.of();
        }
    }
}
