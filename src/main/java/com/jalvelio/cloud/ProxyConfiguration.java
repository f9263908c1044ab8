package com.jalvelio.cloud;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

/**
 * The proxy through which the platform is reached.
 */
public interface ProxyConfiguration {
    boolean isEnabled();

    Optional<String> getHostname();

    int getPort();

    /**
     * Addresses reached without the proxy.
     */
    Collection<String> getBypassList();

    /**
     * The credentials, when the proxy requires authentication.
     */
    Optional<CredentialsModel> getAuthenticatedCredentials();

    URI getUri();
}
