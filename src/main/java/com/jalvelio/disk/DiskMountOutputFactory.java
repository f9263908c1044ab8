/*
 * Builds a new DiskMountOutput for each request, sharing the factory's FileService and
 * StringResource. Every output later resolves its own locations from the tree paths passed to its
 * methods.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.MountOutput;

public class DiskMountOutputFactory implements MountOutputFactory {

    private final FileService fileService;
    private final StringResource stringResource;

    public DiskMountOutputFactory(FileService fileService,
                                  StringResource stringResource) {
        this.fileService = fileService;
        this.stringResource = stringResource;
    }

    @Override
    public MountOutput createMountOutput(TreePath path) {
        return new DiskMountOutput(fileService, stringResource);
    }
}
