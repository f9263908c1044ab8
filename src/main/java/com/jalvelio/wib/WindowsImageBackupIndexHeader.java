package com.jalvelio.wib;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;

/**
 * Reads the Windows Image Backup output information a previous backup stored in its index
 * header: the computer name and the current backup directory name, one per line.
 */
class WindowsImageBackupIndexHeader {
    static final String OUTPUT_INFO_KEY = "WINDOWS_IMAGE_BACKUP_OUTPUT_INFO";
    static final String SEPARATOR = "\n";

    private final IndexHeader header;

    WindowsImageBackupIndexHeader(final IndexHeader header) {
        this.header = Preconditions.checkNotNull(header, "header");
    }

    boolean isWindowsImageBackupOutputPresent() {
        return header.getExtra().containsKey(OUTPUT_INFO_KEY);
    }

    WindowsImageBackupOutputInfo getOutputInfo() {
        final ExtraData data = header.getExtra().get(OUTPUT_INFO_KEY);
        Preconditions.checkState(data != null, "no Windows Image Backup output information in index header");
        final List<String> parts = Splitter.on(SEPARATOR).splitToList(data.getText());
        Preconditions.checkState(parts.size() == 2, "invalid Windows Image Backup output information");
        return new WindowsImageBackupOutputInfo(parts.get(0), parts.subList(1, 2));
    }
}
