/*
 * Persists the credentials model as one encrypted file: the model is serialized to JSON, prefixed
 * with a single version byte, encrypted with a settings key and written to a temporary file that
 * is then moved over the store. Reading runs the same path backwards: raw bytes, decryption,
 * version byte skipped, JSON mapping. The public read and write methods take the key from the key
 * factory, while the package-private overloads take an explicit key so the store can be
 * re-encrypted. Read failures are logged and yield an empty result instead of an exception.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsManagerIOService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsManagerIOService.class);

  /**
   * Written as the first plaintext byte of every store; reading consumes this byte without
   * comparing it.
   */
  private static final byte VERSION_NUMBER = 1;

  private final StringResource strRes;
  private final TreePathFactory treePathFactory;
  private final ObjectMapper objectMapper;
  private final FileService fileService;
  private final String modelName;
  private final SettingsKeyFactory settingsKeyFactory;
  private final SettingsProtectionService settingsProtectionService;

  CredentialsManagerIOService(TreePathFactory treePathFactory, ObjectMapper objectMapper, FileService fileService,
      StringResource strRes, String modelName, SettingsKeyFactory settingsKeyFactory, SettingsProtectionService settingsProtectionService) {
    this.treePathFactory = treePathFactory;
    this.objectMapper = objectMapper;
    this.fileService = fileService;
    this.strRes = strRes;
    this.modelName = modelName;
    this.settingsKeyFactory = settingsKeyFactory;
    this.settingsProtectionService = settingsProtectionService;
  }

  public Optional<CredentialsManagerModel> getModel() {
    String key = settingsKeyFactory.getKey();
    return getModel(key);
  }

  /**
   * Try to read model with given key.
   *
   * @param key key
   * @return may contain the model
   */
  Optional<CredentialsManagerModel> getModel(String key) {
    // Empty when the file is missing, cannot be read, or cannot be decrypted and mapped with this
    // key.
    return getEncryptedBytes().flatMap(encryptedData -> getCredentialsManagerModel(key, encryptedData));
  }

  public Optional<CredentialsManagerModel> getCredentialsManagerModel(String key, byte[] encryptedData) {
    try {
      byte[] decryptedData = settingsProtectionService.getDecryptedData(key, encryptedData);
      ByteArrayInputStream byteArray = new ByteArrayInputStream(decryptedData);

      byte[] version = new byte[1];
      // A decrypted store of 21 bytes gives one version byte and 20 JSON bytes; a failed
      // checkState throws IllegalStateException, which the catch below does not handle.
      Preconditions.checkState(byteArray.read(version,0, 1) == 1);

      byte[] modelBytes = new byte[decryptedData.length - 1];
      Preconditions.checkState(
          byteArray.read(modelBytes) == (decryptedData.length - 1),
          "Could not read expected number of bytes");
      CredentialsManagerModel model = objectMapper.readValue(modelBytes, CredentialsManagerModel.class);
      return Optional.of(model);
    } catch (IOException | NoSuchAlgorithmException ex) {
      // Decryption and mapping errors, including a wrong key, end here and are reported only
      // through the log.
      String message = MessageFormat.format(strRes.getString("json.failed.map.0"), modelName);
      LOGGER.error(message, ex);
    }
    return Optional.empty();
  }

  public void setModel(CredentialsManagerModel model) throws IOException, NoSuchAlgorithmException {
    // The key is fetched once so that the readability check and the write use the same key.
    String key = settingsKeyFactory.getKey();
    // A store that exists but cannot be read with the current key is never replaced, so its
    // credentials are not lost; only a missing store starts empty.
    if (fileService.exists(Paths.get(treePathFactory.create(modelName).getName())) && !getModel(key).isPresent()) {
      throw new IOException(MessageFormat.format(strRes.getString("json.failed.map.0"), modelName));
    }
    setModel(model, key);
  }

  /**
   * Writes the model to file and encrypt it.
   *
   * @param model the model to persist.
   * @param key   key
   * @throws IOException              exception
   * @throws NoSuchAlgorithmException exception
   */
  void setModel(CredentialsManagerModel model, String key) throws IOException, NoSuchAlgorithmException {
    Path modelPath = Paths.get(treePathFactory.create(modelName).getName());

    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

    byteArray.write(VERSION_NUMBER);
    byteArray.write(objectMapper.writeValueAsBytes(model));

    // The old file is replaced only after serialization, encryption and the write have succeeded.
    byte[] encryptedData = settingsProtectionService.getEncryptedData(key, byteArray.toByteArray());
    // The temporary file sits next to the store, named as the store plus ".tmp"; if the write
    // fails, the existing store is left untouched.
    Path tempPath = modelPath.resolveSibling(modelPath.getFileName() + ".tmp");
    fileService.write(tempPath, encryptedData);
    // The move asks for an atomic replace of any existing store.
    fileService.move(tempPath, modelPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

    LOGGER.info(MessageFormat.format(strRes.getString("json.updated.disk.0"), modelName));
  }

  public Optional<byte[]> getEncryptedBytes() {
    // Same path as in setModel, derived from the model name.
    Path path = Paths.get(treePathFactory.create(modelName).getName());
    try {
      if (fileService.exists(path)) {
        return Optional.of(fileService.readAllBytes(path));
      }
    } catch (IOException ex) {
      // A read failure is logged and treated like a missing file, so callers cannot tell the two
      // apart.
      LOGGER.error(strRes.getString("json.failed.read.0"), modelName, ex);
    }
    return Optional.empty();
  }

}
