/*
 * Holds proxy settings whose authentication is an AuthenticationModel, as an immutable value that
 * Jackson builds through the annotated constructor. Null Optionals become empty and a null bypass
 * list becomes an empty one, so no getter except getHostname can return null. equals, hashCode and
 * toString all cover the same seven fields, so instances compare by content rather than by
 * identity.
 */
package com.jalvelio.dto.proxy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.AuthenticationModel;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ProxyTransferModel {
    private final boolean enabled;
    private final Optional<Protocol> protocol;
    private final String hostname;
    private final Optional<Integer> port;
    private final boolean authenticated;
    /**
     * Independent of authenticated: the constructor accepts a true flag with empty authentication,
     * and the reverse.
     */
    private final Optional<AuthenticationModel> authentication;
    private final List<String> bypassList;

    @JsonCreator
    public ProxyTransferModel(@JsonProperty("enabled") boolean enabled,
                              @JsonProperty("protocol") Optional<Protocol> protocol,
                              @JsonProperty("hostname") String hostname,
                              @JsonProperty("port") Optional<Integer> port,
                              @JsonProperty("authenticated") boolean authenticated,
                              @JsonProperty("authentication") Optional<AuthenticationModel> authentication,
                              @JsonProperty("bypassList") List<String> bypassList) {
        this.enabled = enabled;
        this.protocol = protocol != null ? protocol : Optional.empty();
        this.hostname = hostname;
        this.port = port != null ? port : Optional.empty();
        this.authenticated = authenticated;
        this.authentication = authentication != null ? authentication : Optional.empty();
        // A null list becomes the immutable Collections.emptyList(), so a caller must not add to
        // the result of getBypassList when the property was absent; a supplied list is stored
        // uncopied.
        this.bypassList = bypassList != null ? bypassList : Collections.emptyList();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Optional<Protocol> getProtocol() {
        return protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public Optional<Integer> getPort() {
        return port;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Optional<AuthenticationModel> getAuthentication() {
        return authentication;
    }

    public List<String> getBypassList() {
        return bypassList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof means an instance of a subclass never equals a plain
        // ProxyTransferModel, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ProxyTransferModel that = (ProxyTransferModel) o;
        // Objects.equals boxes the two booleans, and Optionals compare by their content, so two
        // Optional.empty() values match and a present port of 8080 matches another 8080.
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(protocol, that.protocol) &&
                Objects.equals(hostname, that.hostname) &&
                Objects.equals(port, that.port) &&
                Objects.equals(authenticated, that.authenticated) &&
                Objects.equals(authentication, that.authentication) &&
                Objects.equals(bypassList, that.bypassList);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances always get equal hashes.
        return Objects.hash(enabled, protocol, hostname, port, authenticated, authentication, bypassList);
    }

    @Override
    public String toString() {
        return "ProxyTransferModel{" +
                "enabled=" + enabled +
                ", protocol=" + protocol +
                ", hostname=" + hostname +
                ", port=" + port +
                ", authenticated=" + authenticated +
                ", authentication=" + authentication +
                ", bypassList=" + bypassList +
                '}';
    }
}
