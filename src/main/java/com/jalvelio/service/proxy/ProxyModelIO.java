/*
 * Stores the proxy settings as JSON in the config folder, with the log-on encrypted on disk and
 * plain in memory. save encrypts the log-on before writing and load decrypts it after reading, so
 * the two round-trip a model. toBytes returns the file's bytes as they are, with the log-on still
 * encrypted. A missing file counts as a disabled proxy in both load and toBytes.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

/**
 * Reads and writes ProxyModel.json in the config folder. The log-on is encrypted under the
 * settings key when written and decrypted when read.
 */
public class ProxyModelIO {
    /**
     * File name resolved against the config folder by load, save and toBytes alike.
     */
    static final String MODEL_NAME = "ProxyModel.json";

    private final ConfigPath configPath;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final AuthenticationServiceFactory authenticationServiceFactory;

    public ProxyModelIO(ConfigPath configPath, FileService fileService, ObjectMapper objectMapper,
                        AuthenticationServiceFactory authenticationServiceFactory) {
        this.configPath = configPath;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.authenticationServiceFactory = authenticationServiceFactory;
    }

    /**
     * Without a model file the proxy is off.
     */
    public ProxyModel load() throws IOException {
        Path path = configPath.resolve(MODEL_NAME);
        if (!fileService.exists(path)) {
            return ProxyModel.newDisabledInstance();
        }
        // Jackson maps the raw file bytes, so the log-on here is still the encrypted form written
        // by save.
        ProxyModel stored = objectMapper.readValue(fileService.readAllBytes(path), ProxyModel.class);
        // Only a present log-on is decrypted, with a service got from the factory on each call; a
        // model without one is returned as read.
        return stored.getAuthentication()
                .map(authentication -> stored.withAuthentication(authenticationServiceFactory.create().decrypt(authentication)))
                .orElse(stored);
    }

    public void save(ProxyModel model) throws IOException, NoSuchAlgorithmException {
        // Stays the caller's model when there is no log-on, so a model without a log-on is written
        // as given.
        ProxyModel stored = model;
        if (model.getAuthentication().isPresent()) {
            stored = model.withAuthentication(authenticationServiceFactory.create().encrypt(model.getAuthentication().get()));
        }
        // Overwrites any earlier file with the whole model.
        fileService.write(configPath.resolve(MODEL_NAME), objectMapper.writeValueAsBytes(stored));
    }

    /**
     * The model as stored, with its log-on encrypted, such as for a backup's metadata.
     */
    public byte[] toBytes() throws IOException {
        Path path = configPath.resolve(MODEL_NAME);
        if (!fileService.exists(path)) {
            // Serializes a disabled model, so callers get the same JSON shape whether or not a
            // file exists.
            return objectMapper.writeValueAsBytes(ProxyModel.newDisabledInstance());
        }
        // Bytes go out unchanged, so the log-on stays encrypted, unlike load's result.
        return fileService.readAllBytes(path);
    }
}
