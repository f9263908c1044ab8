/*
 * A shared mount output preset with one payload channel at payloadOutputPath, the ".rollup" suffix
 * and both abortion tokens disabled, so callers supply only the id, the index path, the payload
 * path and the FileService.
 */
package com.jalvelio.disk;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.UUID;

public class DiskRollupMountOutput extends DiskSharedMountOutput {

    public DiskRollupMountOutput(UUID id, Path indexOutputPath, Path payloadOutputPath, FileService fileService) {
        super(id,
            indexOutputPath,
            Lists.newArrayList(new Channel(payloadOutputPath, true)),
            fileService,
            ".rollup",
            AbortionToken.DISABLED,
            AbortionToken.DISABLED);
    }

}
