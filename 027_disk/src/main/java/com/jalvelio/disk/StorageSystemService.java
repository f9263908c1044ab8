package com.jalvelio.disk;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.settings.SettingStore;

/**
 * Named provider of a path factory, an output factory and a storage system per setting store.
 */
public interface StorageSystemService {
    
    String getName();
    
    TreePathFactory getTreePathFactory();
    
    MountOutputFactory getMountOutputFactory();
    
    StorageSystem getStorageSystem(SettingStore settingStore);
    
}
