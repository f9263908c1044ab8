package com.jalvelio.agentservice.plugin;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The plug-ins installed in the install folder's plug-in directory.
 */
public class PluginsManager {

    /**
     * @return the names of the entries of the plug-in directory, sorted; empty when it does not exist
     */
    public ImmutableList<String> getInstalledPlugins() throws IOException {
        File dir = Files.getFile(AppFile.PLUGIN_DIR);
        if (!dir.isDirectory()) {
            return ImmutableList.of();
        }
        try (Stream<Path> entries = java.nio.file.Files.list(dir.toPath())) {
            return entries.map(p -> p.getFileName().toString()).sorted().collect(ImmutableList.toImmutableList());
        }
    }
}
