package com.jalvelio.service.systemstate;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.Volume;

/**
 * A registry hive that a system state restore replaces: where it is loaded, in which order it is
 * handled, and how its restored file becomes an item.
 */
class RegistryHive {

    /**
     * Makes the item of a restored file of the hive.
     */
    @FunctionalInterface
    interface ItemFactory {
        RegistryItem create(IssueHandler issueHandler, StorageSystem storageSystem, Volume volume, TreePath mountPath,
                            ItemOutputPath path, RegistryHive hive);
    }

    private final int order;
    private final WindowsRegistryRoot root;
    private final String name;
    private final ItemFactory itemFactory;

    RegistryHive(int order, WindowsRegistryRoot root, String name, ItemFactory itemFactory) {
        this.order = order;
        this.root = root;
        this.name = name;
        this.itemFactory = itemFactory;
    }

    int getOrder() {
        return order;
    }

    WindowsRegistryRoot getRoot() {
        return root;
    }

    String getName() {
        return name;
    }

    ItemFactory getItemFactory() {
        return itemFactory;
    }
}
