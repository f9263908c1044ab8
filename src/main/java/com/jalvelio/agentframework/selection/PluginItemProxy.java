package com.jalvelio.agentframework.selection;

/**
 * A node that stands for an item of a plug-in (e.g. a database).
 *
 * @param <P> the type of the parent item
 * @param <D> the type of the item
 */
public interface PluginItemProxy<P, D> extends PluginProxy {
    D getPluginItem();

    /** The parent's item when the parent is a plug-in item too, else null. */
    P getPluginItemParent();
}
