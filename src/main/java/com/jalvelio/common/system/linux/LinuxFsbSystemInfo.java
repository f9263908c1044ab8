package com.jalvelio.common.system.linux;

import com.jalvelio.common.system.OsVariant;

/**
 * The Linux distribution and its version, as full system backup checks its support.
 */
public interface LinuxFsbSystemInfo {

    OsVariant getOsVariant();

    String getVersion();
}
