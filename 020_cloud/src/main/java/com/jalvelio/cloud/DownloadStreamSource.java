package com.jalvelio.cloud;

import java.io.InputStream;

/**
 * Result of a download: the file name from Content-Disposition or null, the size from
 * Content-Length or null, and the unread body stream.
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
     * Check isSizeKnown() first, because this throws when the response had no Content-Length.
     */
    public long size() {
        if(size == null) {
            throw new IllegalStateException("unknown stream size");
        }
        return size;
    }

    public String getFileName() {
        return fileName;
    }
}
