/*
 * Carries the failing plug-in with the exception; when one is given, the message gains its id,
 * e.g. "Plugin 25: failed".
 */
package com.jalvelio.agentframework.plugin;

/**
 * A plug-in failed to start or run.
 */
public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Transient fields are not serialized, so a deserialized exception returns null here.
     */
    private final transient Plugin plugin;

    public PluginException(Plugin plugin, String message) {
        super((plugin != null ? "Plugin " + plugin.getUid() + ": " : "") + message);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
