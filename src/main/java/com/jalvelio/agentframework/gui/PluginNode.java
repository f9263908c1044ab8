package com.jalvelio.agentframework.gui;

/**
 * A plug-in item as the selection tree shows it: checked for backup, or excluded.
 */
public interface PluginNode {
    boolean isChecked();

    void setChecked(boolean checked);

    boolean isExcluded();

    void setExcluded(boolean excluded);
}
