/*
 * Holds the proxy settings as an immutable value that Jackson reads through the annotated
 * constructor and writes through the JsonProperty getters. The package-private getters hand
 * Jackson the raw nullable fields, while the public getters wrap them in Optional or apply the
 * default port. withAuthentication swaps only the log-on, and equals and hashCode cover all seven
 * fields.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.Protocol;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The proxy the service connects through, as stored in ProxyModel.json. In memory the log-on is
 * decrypted; on disk it is encrypted.
 */
public class ProxyModel {
    /**
     * The port of a proxy given without one, as the user interface proposes.
     */
    static final int DEFAULT_PORT = 1080;

    private final boolean enabled;
    private final Protocol protocol;
    /**
     * Null when no host is set, as in the disabled instance.
     */
    private final String hostname;
    /**
     * Empty means no port was given; getPort then answers DEFAULT_PORT.
     */
    private final Optional<Integer> port;
    /**
     * Kept apart from authentication, so stored credentials survive while the proxy does not ask
     * for them.
     */
    private final boolean authenticated;
    private final AuthenticationModel authentication;
    private final List<String> bypassList;

    @JsonCreator
    public ProxyModel(@JsonProperty("enabled") boolean enabled,
                      @JsonProperty("protocol") Protocol protocol,
                      @JsonProperty("hostname") String hostname,
                      @JsonProperty("port") Optional<Integer> port,
                      @JsonProperty("authenticated") boolean authenticated,
                      @JsonProperty("authentication") AuthenticationModel authentication,
                      @JsonProperty("bypassList") List<String> bypassList) {
        this.enabled = enabled;
        this.protocol = protocol;
        this.hostname = hostname;
        // A missing port property can arrive as null and is turned into an empty Optional.
        this.port = port != null ? port : Optional.empty();
        this.authenticated = authenticated;
        this.authentication = authentication;
        // The copy keeps later changes to the caller's list out of this object; Guava's copyOf
        // throws NullPointerException on a null element.
        this.bypassList = bypassList != null ? ImmutableList.copyOf(bypassList) : ImmutableList.of();
    }

    public static ProxyModel newDisabledInstance() {
        return new ProxyModel(false, null, null, Optional.empty(), false, null, ImmutableList.of());
    }

    /**
     * A copy with another log-on, such as the decrypted or encrypted form of this one.
     */
    ProxyModel withAuthentication(AuthenticationModel otherAuthentication) {
        // All other fields are reused unchanged, so the copy differs only in its log-on.
        return new ProxyModel(enabled, protocol, hostname, port, authenticated, otherAuthentication, bypassList);
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("protocol")
    public Protocol getProtocol() {
        return protocol;
    }

    @JsonIgnore
    public Optional<String> getHostname() {
        return Optional.ofNullable(hostname);
    }

    /**
     * Writes the raw value, so an absent hostname is stored as null rather than omitted.
     */
    @JsonProperty("hostname")
    String getHostnameValue() {
        return hostname;
    }

    @JsonIgnore
    public int getPort() {
        // Example: an empty port gives 1080; a stored 3128 gives 3128.
        return port.orElse(DEFAULT_PORT);
    }

    @JsonProperty("port")
    Optional<Integer> getPortValue() {
        return port;
    }

    @JsonProperty("authenticated")
    public boolean isAuthenticated() {
        return authenticated;
    }

    @JsonIgnore
    public Optional<AuthenticationModel> getAuthentication() {
        return Optional.ofNullable(authentication);
    }

    @JsonProperty("authentication")
    AuthenticationModel getAuthenticationValue() {
        return authentication;
    }

    @JsonProperty("bypassList")
    public List<String> getBypassList() {
        return bypassList;
    }

    /**
     * The stored log-on, whether or not the proxy asks for it.
     */
    @JsonIgnore
    public Optional<CredentialsModel> getCredentials() {
        // Empty when there is no authentication or it has no credentials.
        return getAuthentication().flatMap(AuthenticationModel::getCredentials);
    }

    /**
     * The log-on, only where the proxy asks for one.
     */
    @JsonIgnore
    public Optional<CredentialsModel> getAuthenticatedCredentials() {
        // Example: stored credentials with authenticated false give empty here but present from
        // getCredentials.
        return authenticated ? getCredentials() : Optional.empty();
    }

    @JsonIgnore
    public String getUsername() {
        // Null, not empty, when no credentials are stored; getPassword behaves the same way.
        return getCredentials().map(CredentialsModel::getUsername).orElse(null);
    }

    @JsonIgnore
    public String getPassword() {
        return getCredentials().map(CredentialsModel::getPassword).orElse(null);
    }

    @JsonIgnore
    public URI getUri() {
        return URI.create("http://" + hostname + ":" + getPort());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProxyModel)) {
            return false;
        }
        ProxyModel other = (ProxyModel) o;
        return enabled == other.enabled && authenticated == other.authenticated && protocol == other.protocol
                && Objects.equals(hostname, other.hostname) && Objects.equals(port, other.port)
                && Objects.equals(authentication, other.authentication) && Objects.equals(bypassList, other.bypassList);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal models hash alike.
        return Objects.hash(enabled, protocol, hostname, port, authenticated, authentication, bypassList);
    }
}
