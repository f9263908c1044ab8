package com.jalvelio.service.system;

import java.util.Optional;

/**
 * Runs one system information command and gives its output as JSON.
 */
public interface SystemInfoProvider {
    /**
     * Used when the provider could not be prepared: it gathers nothing.
     */
    SystemInfoProvider DISABLED = (command, taskType) -> Optional.empty();

    Optional<byte[]> getInfo(String command, SystemInfoType taskType) throws SystemInfoProviderService.CommandException;
}
