package com.jalvelio.disk.cache;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;

/**
 * Holds what the tree walks of scans are created with: the disk location and settings of the
 * listing cache and the string resource for their messages.
 */
public class ScanEntryCacheFactory {
    private final ScanEntryDiskCachePath diskCachePath;
    private final ScanEntryCacheSettings settings;
    private final StringResource stringResource;

    public ScanEntryCacheFactory(ScanEntryDiskCachePath diskCachePath, ScanEntryCacheSettings settings,
                                 TreePathFactory treePathFactory, FileService fileService, StringResource stringResource) {
        this.diskCachePath = diskCachePath;
        this.settings = settings;
        this.stringResource = stringResource;
    }

    public ScanEntryDiskCachePath getDiskCachePath() {
        return diskCachePath;
    }

    public ScanEntryCacheSettings getSettings() {
        return settings;
    }

    public StringResource getStringResource() {
        return stringResource;
    }
}
