package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.core.Manager;

import java.util.jar.Manifest;

/**
 * What a plug-in gets when it is loaded: its jar's manifest and the framework it runs in.
 */
public interface PluginLoadContext {
    Manifest getManifest();

    Manager getApiManager();
}
