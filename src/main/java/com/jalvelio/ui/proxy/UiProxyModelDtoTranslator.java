/*
 * Converts proxy settings between the transfer DTO and an editable UI model in both directions.
 * translateToDto reads the UI model and attaches credentials only when a username or password was
 * entered. translateFromDto wraps the DTO in a private mutable Proxy. That Proxy tracks whether
 * any setter changed a value, and the editor relies on this flag. The static helpers unpack the
 * optional authentication and credentials.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.Protocol;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.ui.proxy.UiProxyModelContext.ProxyModel;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class UiProxyModelDtoTranslator
{

  public ProxyTransferModel translateToDto(ProxyModel model) {
    return new ProxyTransferModel(
        model.proxyIsEnabled(),
        Optional.ofNullable(model.proxyIsEnabled() ? Protocol.HTTP : null),
        model.getHost(),
        model.getPort(),
        model.isAuthenticationRequired(),
        createAuthenticationModelFrom(model),
        model.getWhiteList());
  }

  public ProxyModel translateFromDto(ProxyTransferModel dataTransferModel) {
    return new Proxy(dataTransferModel);
  }

  private Optional<AuthenticationModel> createAuthenticationModelFrom(ProxyModel model) {
    // Returns empty when both username and password are missing or empty. Otherwise credentials
    // are built only if a username is present. For example, no username with password "x" yields
    // empty, and username "bob" with no password yields credentials("bob", null).
    return Strings.isNullOrEmpty(model.getUserName().orElse(""))
        && Strings.isNullOrEmpty(model.getPassword().orElse(""))
        ? Optional.empty()
        : model.getUserName()
          .flatMap(username -> Optional.of(
              new AuthenticationModel.Builder().credentials(username, model.getPassword().orElse(null)).build()
          ));
  }

  /**
   * Mutable UI-side proxy model created from a DTO. Each setter goes through update, so modified
   * becomes true only when a value actually changes.
   */
  private static class Proxy implements ProxyModel
  {

    private UiProxyType type;

    private String host;

    private Integer port;

    private boolean useAuth;

    private String userName;

    private String password;

    private final boolean decryptionErrorPresent;

    private List<String> whiteList;

    private boolean modified;

    Proxy(ProxyTransferModel model) {
      Optional<Protocol> protocol = model.getProtocol();
      // Any protocol in the DTO maps to HTTP, and an absent protocol maps to NONE.
      this.type = protocol.isPresent() ? UiProxyType.HTTP : UiProxyType.NONE;
      this.host = model.getHostname();
      this.port = model.getPort().orElse(null);
      this.useAuth = model.isAuthenticated();
      this.userName = getUserNameFrom(getCredentialsFrom(model.getAuthentication())).orElse(null);
      // The password is never taken from the DTO, so it starts absent; only the username and the
      // decryption-error flag come from the authentication part.
      this.password = null;
      this.decryptionErrorPresent = getDecryptionErrorFrom(model.getAuthentication());
      this.whiteList = model.getBypassList();
      this.modified = false;
    }

    @Override public UiProxyType getType() {
      return type;
    }

    @Override public String getHost() {
      return host;
    }

    @Override public Optional<Integer> getPort() {
      return Optional.ofNullable(port);
    }

    /**
     * Returns a fixed value that does not depend on the DTO or on any setter.
     */
    @Override public int getDefaultProxyPort() {
      return 1080;
    }

    @Override public List<String> getWhiteList() {
      return whiteList;
    }

    @Override public boolean isAuthenticationRequired() {
      return useAuth;
    }

    /**
     * Judges only the type passed in, not this instance's type field.
     */
    @Override public boolean proxyIsEnabled(UiProxyType type) {
      return type != UiProxyType.NONE;
    }

    @Override public void setProxyType(UiProxyType type) {
      update(this.type, type, () -> this.type = type);
    }

    @Override public void setHost(String host) {
      update(this.host, host, () -> this.host = host);
    }

    @Override public void setPort(@Nullable Integer port) {
      update(this.port, port, () -> this.port = port);
    }

    @Override public void setUseAuth(boolean useAuth) {
      update(this.useAuth, useAuth, () -> this.useAuth = useAuth);
    }

    @Override public void setUsername(String userName) {
      update(this.userName, userName, () -> this.userName = userName);
    }

    @Override public void setPassword(String password) {
      update(this.password, password, () -> this.password = password);
    }

    @Override public void setWhiteList(List<String> whiteList) {
      update(this.whiteList, whiteList, () -> this.whiteList = whiteList);
    }

    /**
     * Objects.equal treats two nulls as equal. Setting the host "a" to "a" therefore leaves
     * modified false, while "a" to null sets it.
     */
    private <T> void update(T orginalValue, T newValue, Runnable updater) {
      if(!Objects.equal(orginalValue, newValue)) {
        this.modified = true;
        updater.run();
      }
    }

    @Override public Optional<String> getUserName() {
      return Optional.ofNullable(userName);
    }

    @Override public Optional<String> getPassword() {
      return Optional.ofNullable(password);
    }

    @Override public boolean isDecryptionErrorPresent() {
      return decryptionErrorPresent;
    }

    @Override public boolean isModified() {
      return modified;
    }
  }

  /**
   * A present credentials model yields its username, which may itself be null, and an absent one
   * yields empty.
   */
  private static Optional<String> getUserNameFrom(Optional<CredentialsModel> credentials) {
    return credentials.isPresent() ? Optional.of(credentials.get().getUsername()) : Optional.empty();
  }

  private static Optional<CredentialsModel> getCredentialsFrom(Optional<AuthenticationModel> authentication) {
    return authentication.flatMap(AuthenticationModel::getCredentials);
  }

  /**
   * True only when authentication is present and it reports a decryption error.
   */
  private static boolean getDecryptionErrorFrom(Optional<AuthenticationModel> authentication) {
    return authentication.isPresent() && authentication.get().isDecryptionError();
  }
}
