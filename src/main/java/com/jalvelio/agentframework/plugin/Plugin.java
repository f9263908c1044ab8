package com.jalvelio.agentframework.plugin;

/**
 * A plug-in loaded into the agent: started with {@link #init()} and stopped with {@link #stop()}.
 */
public interface Plugin {
    /** The plug-in's id, e.g. "25". */
    String getUid();

    void init() throws PluginException;

    void stop();
}
