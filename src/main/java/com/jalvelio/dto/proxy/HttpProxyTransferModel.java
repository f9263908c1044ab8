/*
 * Holds a proxy configuration whose credentials are already decrypted. It is an immutable value
 * that Jackson fills through the annotated constructor, mapping each JSON property to the
 * parameter of the same name. The constructor turns a null protocol, port or authentication into
 * Optional.empty(), so those three getters never return null. The hostname and the bypass list are
 * kept exactly as passed. The class defines no equals or hashCode, so two instances are equal only
 * when they are the same object.
 */
package com.jalvelio.dto.proxy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.List;
import java.util.Optional;

public class HttpProxyTransferModel {
    private final boolean enabled;
    private final Optional<Protocol> protocol;
    private final String hostname;
    private final Optional<Integer> port;
    /**
     * Nothing ties this flag to authentication: the constructor accepts true with an empty
     * authentication, or false with credentials present.
     */
    private final boolean authenticated;
    private final Optional<DecryptedAuthenticationModel> authentication;
    private final List<String> bypassList;

    @JsonCreator
    public HttpProxyTransferModel(@JsonProperty("enabled") boolean enabled,
                                  @JsonProperty("protocol") Optional<Protocol> protocol,
                                  @JsonProperty("hostname") String hostname,
                                  @JsonProperty("port") Optional<Integer> port,
                                  @JsonProperty("authenticated") boolean authenticated,
                                  @JsonProperty("authentication") Optional<DecryptedAuthenticationModel> authentication,
                                  @JsonProperty("bypassList") List<String> bypassList) {
        this.enabled = enabled;
        this.protocol = protocol != null ? protocol : Optional.empty();
        this.hostname = hostname;
        this.port = port != null ? port : Optional.empty();
        this.authenticated = authenticated;
        this.authentication = authentication != null ? authentication : Optional.empty();
        // Stored by reference without a null check, so an absent list stays null and later changes
        // to the caller's list show through getBypassList.
        this.bypassList = bypassList;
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

    public Optional<DecryptedAuthenticationModel> getAuthentication() {
        return authentication;
    }

    public List<String> getBypassList() {
        return bypassList;
    }

    /** The proxy credentials, decrypted for use by the HTTP client; never written to JSON. */
    public interface DecryptedAuthenticationModel {
        Optional<CredentialsModel> credentials();

        boolean hasDecryptionError();
    }
}
