package com.jalvelio.capita.services;

import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaSqlServerModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.service.authentication.AuthenticationService;
import com.jalvelio.service.authentication.InvalidCredentialsException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Encrypts and decrypts the SQL Server log-ons of a Capita module's servers. A request may leave a
 * server's password out when it is unchanged; the stored log-on of that server is used instead.
 */
class CapitaAuthenticationService {
    private final AuthenticationService authenticationService;
    private final StringResource strRes;

    CapitaAuthenticationService(AuthenticationService authenticationService, StringResource strRes) {
        this.authenticationService = authenticationService;
        this.strRes = strRes;
    }

    /**
     * The module's user settings with every server log-on decrypted; a log-on that cannot be
     * decrypted is marked with a decryption error.
     */
    CapitaUserModuleModel decryptionServersCredentials(CapitaModel model, CapitaModule capitaModule) {
        CapitaUserModuleModel userModule = model.getUser().get(capitaModule);
        Set<CapitaUserServerModel> servers = new HashSet<>();
        for (CapitaUserServerModel server : userModule.getServers()) {
            servers.add(CapitaUserServerModel.builder(server)
                    .authenticationModel(authenticationService.decrypt(server.getAuthenticationModel()))
                    .build());
        }
        return CapitaUserModuleModel.builder(userModule).servers(servers).build();
    }

    /**
     * The module's user settings with every plain server log-on encrypted.
     *
     * @throws InvalidCredentialsException if a server has neither a plain nor an encrypted log-on
     */
    CapitaUserModuleModel encryptServersCredentials(CapitaUserModuleModel userModule)
            throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {
        Set<CapitaUserServerModel> servers = new HashSet<>();
        for (CapitaUserServerModel server : userModule.getServers()) {
            AuthenticationModel authentication = server.getAuthenticationModel();
            if (authentication == null
                    || (!authentication.getCredentials().isPresent() && !authentication.getCredentialsEncrypted().isPresent())) {
                throw new InvalidCredentialsException(strRes.format("capita.authentication.no.credentials.0",
                        server.getServer().orElse(server.getId().toString())));
            }
            servers.add(CapitaUserServerModel.builder(server)
                    .authenticationModel(authenticationService.encrypt(authentication))
                    .build());
        }
        return CapitaUserModuleModel.builder(userModule).servers(servers).build();
    }

    /**
     * The module from a request, where each server without a log-on gets the stored log-on of the
     * server with the same id.
     */
    CapitaUserModuleModel injectPassword(CapitaModel modelDisk, CapitaModule capitaModule, CapitaUserModuleModel moduleModel) {
        Set<CapitaUserServerModel> servers = new HashSet<>();
        for (CapitaUserServerModel server : moduleModel.getServers()) {
            if (hasCredentials(server.getAuthenticationModel())) {
                servers.add(server);
            } else {
                Optional<AuthenticationModel> stored = storedServer(modelDisk, capitaModule, server.getId())
                        .map(CapitaUserServerModel::getAuthenticationModel);
                servers.add(stored.map(auth -> CapitaUserServerModel.builder(server).authenticationModel(auth).build())
                        .orElse(server));
            }
        }
        return CapitaUserModuleModel.builder(moduleModel).servers(servers).build();
    }

    /**
     * The log-on to reach a server: the request's own, or else the decrypted stored log-on of the
     * server with the same id.
     *
     * @throws InvalidCredentialsException if there is none, or the stored one cannot be decrypted
     */
    AuthenticationModel injectPassword(CapitaModel modelDisk, CapitaModule capitaModule, CapitaSqlServerModel server)
            throws InvalidCredentialsException {
        if (hasCredentials(server.getAuthenticationModel())) {
            return server.getAuthenticationModel();
        }
        Optional<AuthenticationModel> stored = storedServer(modelDisk, capitaModule, server.getId())
                .map(CapitaUserServerModel::getAuthenticationModel)
                .map(authenticationService::decrypt);
        if (!stored.isPresent() || stored.get().isDecryptionError() || !stored.get().getCredentials().isPresent()) {
            throw new InvalidCredentialsException(strRes.format("capita.authentication.no.credentials.0", server.getServer()));
        }
        return stored.get();
    }

    private static boolean hasCredentials(AuthenticationModel authentication) {
        return authentication != null && authentication.getCredentials()
                .map(credentials -> credentials.getPassword() != null)
                .orElse(false);
    }

    private static Optional<CapitaUserServerModel> storedServer(CapitaModel modelDisk, CapitaModule capitaModule, UUID id) {
        return Optional.ofNullable(modelDisk.getUser().get(capitaModule))
                .flatMap(userModule -> CapitaUtils.getUserServerModel(userModule.getServers(), id));
    }
}
