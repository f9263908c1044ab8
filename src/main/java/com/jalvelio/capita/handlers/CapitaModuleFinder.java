package com.jalvelio.capita.handlers;

import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserModuleModel;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Tells which Capita modules a model holds.
 */
public class CapitaModuleFinder {

    /**
     * The modules the user has set up for backup: a selected directory, or a server with a selected
     * database.
     */
    public Set<CapitaModule> findEnabledModules(CapitaModel model) {
        Set<CapitaModule> enabled = EnumSet.noneOf(CapitaModule.class);
        for (Map.Entry<CapitaModule, CapitaUserModuleModel> entry : model.getUser().entrySet()) {
            CapitaUserModuleModel user = entry.getValue();
            boolean databaseSelected = user.getServers().stream().anyMatch(server -> !server.getDatabases().isEmpty());
            boolean directorySelected = user.getDirectories().values().stream().anyMatch(directory -> directory.isSelected());
            if (databaseSelected || directorySelected) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    /**
     * The model, when it holds any discovered or user-configured module.
     */
    public Optional<CapitaModel> anyModulePresent(CapitaModel model) {
        return model.getBase().isEmpty() && model.getUser().isEmpty() ? Optional.empty() : Optional.of(model);
    }
}
