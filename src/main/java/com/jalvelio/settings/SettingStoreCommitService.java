package com.jalvelio.settings;

/**
 * A setting store whose changes are written out on commit.
 */
public interface SettingStoreCommitService {

    void commit();
}
