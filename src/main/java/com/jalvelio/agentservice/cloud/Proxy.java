/*
 * Presents a ProxyModel as a ProxyConfiguration by forwarding every getter unchanged to the
 * wrapped model. Equality and hashing also go only through the model, so two Proxy instances
 * around equal models behave as the same key in maps and sets.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.ProxyConfiguration;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.proxy.ProxyModel;

import java.net.URI;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * A Proxy decorator
 */
public class Proxy implements ProxyConfiguration {
    private final ProxyModel proxyModel;

    /**
     * Builds a Proxy around a fresh disabled ProxyModel. Calls on it return whatever a disabled
     * model reports.
     */
    public static Proxy disabled() {
        return new Proxy(ProxyModel.newDisabledInstance());
    }

    Proxy(ProxyModel proxyModel) {
        this.proxyModel = proxyModel;
    }

    @Override
    public boolean isEnabled() {
        return proxyModel.isEnabled();
    }

    @Override
    public Optional<String> getHostname() {
        return proxyModel.getHostname();
    }

    @Override
    public int getPort() {
        return proxyModel.getPort();
    }

    @Override
    public Collection<String> getBypassList() {
        return proxyModel.getBypassList();
    }

    @Override
    public Optional<CredentialsModel> getAuthenticatedCredentials() {
        return proxyModel.getAuthenticatedCredentials();
    }

    @Override
    public URI getUri() {
        return proxyModel.getUri();
    }

    /**
     * Only other Proxy instances can be equal, and only when their wrapped models are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Proxy)) return false;
        Proxy proxy = (Proxy) o;
        return Objects.equals(proxyModel, proxy.proxyModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(proxyModel);
    }
}
