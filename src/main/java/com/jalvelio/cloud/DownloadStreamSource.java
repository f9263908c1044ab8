package com.jalvelio.cloud;

import java.io.InputStream;
import java.util.OptionalLong;

/**
 * Result of a download: the file name from Content-Disposition or null, the size from
 * Content-Length if known, and the unread body stream.
 */
public class DownloadStreamSource {
    private final String fileName;
    private final Long size;
    private final InputStream inputStream;

    public DownloadStreamSource(String fileName, Long size, InputStream inputStream) {
        this.fileName = fileName;
        this.size = size;
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isSizeKnown() {
        return size != null;
    }

    /**
     * Empty when the response had no Content-Length.
     */
    public OptionalLong size() {
        return size == null ? OptionalLong.empty() : OptionalLong.of(size);
    }

    public String getFileName() {
        return fileName;
    }
}
