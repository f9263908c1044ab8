/*
 * Keeps a KeyModel in one encrypted file whose path is the name of the tree path that
 * treePathFactory builds for modelName. Writing turns the model into JSON bytes with Jackson,
 * encrypts them through settingsProtectionService under the fixed key, and then replaces the file.
 * Reading runs the same steps backwards: it reads the raw bytes, decrypts them and maps them to a
 * KeyModel. getModel, writeModel and getEncryptedBytes are synchronized on the instance, so their
 * file reads and writes never interleave. Read failures are logged and become an empty Optional,
 * while write failures are rethrown as IOException.
 */
package com.jalvelio.keyring;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.keyring.KeyModel;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyringIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyringIO.class);

    // Key used to protect the keyring file contents
    private final String key = "KEYRING_PROTECTION_KEY_PLACEHOLDER";

    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final String modelName;
    private final StringResource strRes;
    private final SettingsProtectionService settingsProtectionService;


    public KeyringIO(FileService fileService, TreePathFactory treePathFactory,
                     ObjectMapper objectMapper, String modelName,
                     StringResource strRes, SettingsProtectionService settingsProtectionService) {
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.modelName = modelName;
        this.strRes = strRes;
        this.settingsProtectionService = settingsProtectionService;
    }


    /**
     * Gives an empty result for a missing file and also for a file that cannot be read, decrypted
     * or parsed, so callers cannot tell these cases apart.
     */
    public synchronized Optional<KeyModel> getModel() {
        return getEncryptedBytes().flatMap(this::getKeyModel);
    }


    /**
     * Decrypts with the same fixed key that writeModel encrypts with, then maps the plaintext to
     * KeyModel. The parameter is reassigned to the plaintext. It is public and not synchronized,
     * and it reads no file.
     */
    public Optional<KeyModel> getKeyModel(byte[] bytes) {

        KeyModel model;
        try {
            bytes = settingsProtectionService.getDecryptedData(key, bytes);
            model = objectMapper.readValue(bytes, KeyModel.class);
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), modelName), ex);
            return Optional.empty();
        }

        return Optional.of(model);
    }


    public synchronized void writeModel(KeyModel model) throws IOException {

        // The path is resolved again on every call instead of being cached.
        Path kr = Paths.get(treePathFactory.create(modelName).getName());

        try {

            byte[] bytes = objectMapper.writeValueAsBytes(model);

            bytes = settingsProtectionService.getEncryptedData(key, bytes);

            // The old file is removed only once the new bytes exist, so a failed serialize or
            // encrypt keeps the old keyring file; a failure is logged and passed on to the caller.
            fileService.deleteIfExists(kr);

            fileService.write(kr, bytes);

        } catch (IOException | NoSuchAlgorithmException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.create.0"), modelName), ex);
            // The log entry and the thrown exception carry the same localized message, and the
            // original cause is kept.
            throw new IOException(MessageFormat.format(strRes.getString("json.failed.create.0"), modelName), ex);
        }

    }


    /**
     * Package-private. KeyringService uses it to export the stored bytes without decrypting them.
     */
    synchronized Optional<byte[]> getEncryptedBytes() {

        Path kr = Paths.get(treePathFactory.create(modelName).getName());

        try {

            // A missing file is not an error: the method returns empty without logging anything.
            if (fileService.exists(kr)) {
                return Optional.of(fileService.readAllBytes(kr));
            }

        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.bytes.0"), modelName), ex);
        }

        return Optional.empty();
    }

}
