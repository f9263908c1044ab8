package com.jalvelio.cloud;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * A server of the platform, given by its base URL, e.g. "https://as.example.com:8443/".
 */
public class StoragePlatformEndPoint {
    private final String baseUri;
    private final String host;

    public StoragePlatformEndPoint(String url) {
        Preconditions.checkNotNull(url, "url");
        this.baseUri = CharMatcher.is('/').trimTrailingFrom(url);
        URI uri = URI.create(this.baseUri);
        Preconditions.checkArgument(uri.getHost() != null, "no host in %s", url);
        this.host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /**
     * The URL without a trailing slash; request paths are appended to it.
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * Host name, with the port when the URL names one.
     */
    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return baseUri;
    }
}
