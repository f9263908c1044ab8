package com.jalvelio.cloud;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * A server of the platform, given by its base URL, e.g. "https://as.example.com:8443/", or as its callers store it,
 * "host:port" (SSL_SERVER, storage.server.address), which is reached over https.
 */
public class StoragePlatformEndPoint {
    private final String baseUri;
    private final String host;

    public StoragePlatformEndPoint(String url) {
        Preconditions.checkNotNull(url, "url");
        String trimmed = CharMatcher.is('/').trimTrailingFrom(url.trim());
        this.baseUri = trimmed.contains("://") ? trimmed : "https://" + trimmed;
        URI uri = URI.create(this.baseUri);
        Preconditions.checkArgument(uri.getHost() != null, "no host in %s", url);
        this.host = uri.getHost() + ":" + (uri.getPort() != -1 ? uri.getPort() : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
    }

    /**
     * The URL without a trailing slash; request paths are appended to it.
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * "host:port", the port being the scheme's default when the URL names none; the form callers store and split.
     */
    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return baseUri;
    }
}
