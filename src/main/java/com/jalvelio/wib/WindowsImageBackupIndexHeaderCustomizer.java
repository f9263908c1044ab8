package com.jalvelio.wib;

import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Writes the Windows Image Backup output information into the index header, so the next backup
 * can find the paths of this one.
 */
class WindowsImageBackupIndexHeaderCustomizer implements IndexHeaderCustomizer {
    private final WindowsImageBackupOutputInfo outputInfo;

    WindowsImageBackupIndexHeaderCustomizer(final WindowsImageBackupOutputInfo outputInfo) {
        this.outputInfo = outputInfo;
    }

    @Override
    public List<ExtraKeyInfo> getKeys() {
        // Only the header carries data; index entries get no extra keys.
        return Collections.emptyList();
    }

    @Override
    public ExtraMap getData() {
        final String text = outputInfo.getComputerName() + WindowsImageBackupIndexHeader.SEPARATOR
                + outputInfo.getCurrentBackupDirectoryName();
        return ExtraMap.empty().put(WindowsImageBackupIndexHeader.OUTPUT_INFO_KEY,
                ExtraData.of(text.getBytes(StandardCharsets.UTF_8)));
    }
}
