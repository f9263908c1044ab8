package com.jalvelio.cloud;

import java.io.InputStream;

import org.eclipse.jetty.client.InputStreamRequestContent;

/**
 * Request content read from a stream whose length is known in advance, so the request carries a
 * Content-Length instead of being chunked.
 */
class StreamContentProvider extends InputStreamRequestContent {
    private final long length;

    StreamContentProvider(InputStream inputStream, long length) {
        super(inputStream);
        this.length = length;
    }

    @Override
    public long getLength() {
        return length;
    }
}
