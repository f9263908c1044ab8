/*
 * Presents a link entry as a metadata-only input and drops any data stream on it with a warning.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.LinkInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupOperatorLinkInput extends BackupOperatorMetaInput implements LinkInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorContainerInput.class);

    BackupOperatorLinkInput(StringResource strRes, TreePath path, BackupOperatorParser parser) {
        super(strRes, path, parser, new BackupOperatorItemDataStreamSkipped() {
            @Override
            void dataStreamSkipped() {
                LOGGER.warn(strRes.getString("unsupported.data.stream.on.link.entry.skipping"));
            }
        });
    }
}
