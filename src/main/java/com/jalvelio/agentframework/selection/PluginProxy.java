package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.plugin.Plugin;

/**
 * A node that belongs to a plug-in.
 */
public interface PluginProxy {
    Plugin getPlugin();
}
