/*
 * Supplies Spring converters between the proxy transfer DTO and the internal ProxyModel in both
 * directions, plus a one-way conversion to the HTTP transfer DTO. Each converter is a lambda that
 * copies the fields in order and translates optionality: absent DTO values become null in
 * ProxyModel, and nullable ProxyModel values become Optionals. Authentication is the only field
 * that is reshaped, either by the injected authentication service or, for the HTTP DTO, by a
 * delegating view built in createDecryptedAuthenticationModel.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.HttpProxyTransferModel;
import com.jalvelio.dto.proxy.ProxyTransferModel;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ProxyModelConverterFactory {

    private final ProxyConverterAuthenticationService authService;

    @Autowired
    ProxyModelConverterFactory(final ProxyConverterAuthenticationService authService) {
        this.authService = authService;
    }

    /**
     * Uses flatMap because the service returns an Optional itself, so authentication that is
     * missing or that the service does not normalise ends up as null in the model.
     */
    @Bean
    Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelConverter() {
        return source -> new ProxyModel(
                source.isEnabled(),
                source.getProtocol().orElse(null),
                source.getHostname(),
                source.getPort(),
                source.isAuthenticated(),
                source.getAuthentication()
                        .flatMap(authService::normaliseAuthenticationDtoForService)
                        .orElse(null),
                source.getBypassList());
    }

    @Bean
    Converter<ProxyModel, ProxyTransferModel> proxyModelToDtoConverter() {
        // Optional.of throws NullPointerException if getPort returns null, so this converter needs
        // the model to carry a port, unlike protocol and hostname, which may be absent.
        return source -> new ProxyTransferModel(
                source.isEnabled(),
                Optional.ofNullable(source.getProtocol()),
                source.getHostname().orElse(null),
                Optional.of(source.getPort()),
                source.isAuthenticated(),
                source.getAuthentication()
                        .map(authService::normaliseAuthenticationModelForDtoUse),
                source.getBypassList());
    }

    @Bean
    Converter<ProxyModel, HttpProxyTransferModel> proxyModelToHttpDtoConverter() {
        // Same field mapping as proxyModelToDtoConverter, except that authentication is exposed
        // through a decrypted view instead of being normalised by the service.
        return source -> new HttpProxyTransferModel(
                source.isEnabled(),
                Optional.ofNullable(source.getProtocol()),
                source.getHostname().orElse(null),
                Optional.of(source.getPort()),
                source.isAuthenticated(),
                source.getAuthentication()
                        .map(this::createDecryptedAuthenticationModel),
                source.getBypassList());
    }

    HttpProxyTransferModel.DecryptedAuthenticationModel createDecryptedAuthenticationModel(@Nonnull final AuthenticationModel authenticationModel) {
        // The anonymous view keeps the given model and reads from it on every call, so it reports
        // the credentials and decryption error flag as they are when queried.
        return new HttpProxyTransferModel.DecryptedAuthenticationModel() {
            @Override
            public Optional<CredentialsModel> credentials() {
                return authenticationModel.getCredentials();
            }

            @Override
            public boolean hasDecryptionError() {
                return authenticationModel.isDecryptionError();
            }
        };
    }
}
