package com.jalvelio.service.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts the proxy log-on between its client form, which never shows the password, and the
 * service's form.
 */
@Component
public class ProxyConverterAuthenticationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConverterAuthenticationService.class);

    private final ProxyModelIO proxyModelIO;
    private final StringResource strRes;

    @Autowired
    public ProxyConverterAuthenticationService(ProxyModelIO proxyModelIO, StringResource strRes) {
        this.proxyModelIO = proxyModelIO;
        this.strRes = strRes;
    }

    /**
     * The log-on sent by a client; empty without credentials. A blank password keeps the stored
     * one.
     */
    public Optional<AuthenticationModel> normaliseAuthenticationDtoForService(AuthenticationModel dto) {
        Optional<CredentialsModel> credentials = dto.getCredentials();
        if (!credentials.isPresent()) {
            return Optional.empty();
        }
        CredentialsModel submitted = credentials.get();
        String password = submitted.getPassword();
        if (Strings.isNullOrEmpty(password)) {
            password = storedPassword().orElse(password);
        }
        return Optional.of(new AuthenticationModel.Builder().credentials(submitted.getUsername(), password).build());
    }

    /**
     * The log-on as shown to a client: the user name and whether decryption failed, no password.
     */
    public AuthenticationModel normaliseAuthenticationModelForDtoUse(AuthenticationModel model) {
        return new AuthenticationModel.Builder()
                .credentials(model.getCredentials().map(c -> new CredentialsModel(c.getUsername())).orElse(null))
                .decryptionError(model.isDecryptionError())
                .build();
    }

    private Optional<String> storedPassword() {
        try {
            return proxyModelIO.load().getCredentials().map(CredentialsModel::getPassword);
        } catch (IOException ex) {
            LOGGER.warn(strRes.getString("proxy.could.not.load.model"), ex);
            return Optional.empty();
        }
    }
}
