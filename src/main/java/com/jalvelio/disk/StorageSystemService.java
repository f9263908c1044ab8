package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.settings.SettingStore;

import java.util.Collection;

/**
 * Named provider of a path factory, an output factory and a storage system per setting store.
 */
public interface StorageSystemService {
    
    String getName();
    
    TreePathFactory getTreePathFactory();
    
    MountOutputFactory getMountOutputFactory();
    
    StorageSystem getStorageSystem(SettingStore settingStore);

    /**
     * The storage system whose local volumes are the given fake roots (e.g. the volume folders of a
     * backup import), or the plain one where fakeRoots is null.
     */
    StorageSystem getStorageSystem(SettingStore settingStore, Collection<TreePath> fakeRoots);
    
}
