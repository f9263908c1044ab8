package com.jalvelio.keyring;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.keyring.KeyModel;
import com.jalvelio.security.CipherDecryptionException;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores one KeyModel as encrypted JSON under modelName. Public methods lock this instance, so
 * reads and writes through it do not interleave; getKeyModel does not lock.
 */
public class KeyringIO {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyringIO.class);

	private final String key = "<KEYRING_KEY>";
	
	private final FileService fileService;

	private final TreePathFactory treePathFactory;

	private final ObjectMapper objectMapper;

	private final String modelName;

	private final StringResource strRes;

	private final SettingsProtectionService settingsProtectionService;

	private final Predicate<byte[]> checkLength = bytes -> bytes.length >= 28; // minimum length accepted for an encrypted keyring file

	/**
	 * Instantiates a new keyring IO.
	 *
	 * @param fileService             the file service
	 * @param treePathFactory         the tree path factory
	 * @param objectMapper            the object mapper
	 * @param modelName               the model name
	 * @param strRes                  the resource instance
	 * @param settingsProtectionService the settings protection service
	 */
	public KeyringIO(FileService fileService, TreePathFactory treePathFactory, ObjectMapper objectMapper, String modelName,
					 StringResource strRes, SettingsProtectionService settingsProtectionService) {
		this.fileService = fileService;
		this.treePathFactory = treePathFactory;
		this.objectMapper = objectMapper;
		this.modelName = modelName;
		this.strRes = strRes;
		this.settingsProtectionService = settingsProtectionService;
	}

	/**
	 * Gets the KeyModel from all available settings files.
	 *
	 * @return the model or an empty optional if it could not be restored
	 */
	public synchronized Optional<KeyModel> getModel() {
		try {
			// A failed decrypt or a failed mapping both end in an empty Optional, so callers never
			// see these checked exceptions.
			return getDecryptedBytes().flatMap(this::getKeyModel);
		} catch (NoSuchAlgorithmException | IOException ex) {
			LOGGER.error(strRes.format("json.failed.decrypt.0", modelName), ex);
			return Optional.empty();
		}
	}
	
	/**
	 * Expects plain JSON bytes, already decrypted. Any mapping error is logged and gives an empty
	 * Optional.
	 */
	public Optional<KeyModel> getKeyModel(byte[] keyModelBytes) {

		try {
			return Optional.of(objectMapper.readValue(keyModelBytes, KeyModel.class));
		} catch (IOException ex) {
			LOGGER.error(strRes.format("json.failed.map.0", modelName), ex);
		}
		return Optional.empty();
		
	}

	/**
	 * Writes or actualizes the KeyModel.
	 *
	 * @param model the new model
	 * @throws IOException when the keyring could not be written
	 */
	public synchronized void writeModel(KeyModel model) throws IOException {
        
		try {

			// Must resolve to the same path the read methods build, or getModel will not find what
			// is written here.
			Path keyringPath = Paths.get(treePathFactory.create(modelName).getName());

			byte[] modelBytes = objectMapper.writeValueAsBytes(model);
			modelBytes = settingsProtectionService.getEncryptedData(key, modelBytes);

			// remove the existing keyring file, only once the new bytes exist
			fileService.deleteIfExists(keyringPath);
			// write keyring, just encrypted
			fileService.writeCopy(keyringPath, modelBytes);

		} catch (IOException | NoSuchAlgorithmException ex) {
			// Logged and passed on, so callers know that the keyring was not saved.
			LOGGER.error(strRes.format("json.failed.create.0", modelName), ex);
			throw new IOException(strRes.format("json.failed.create.0", modelName), ex);
		}
	}	

	/**
	 * Search for existing/current or backup settings file and returns its bytes
	 * decrypted, if present. The current file is decrypted first; if that fails,
	 * the backup file is decrypted instead.
	 *  
	 * @return the existing bytes from file or backup file or an empty optional
	 * @throws CipherDecryptionException exception thrown when the backup file could not be decrypted either
	 * @throws NoSuchAlgorithmException thrown when the decryption algorithm used is not available in Java
	 */
	private synchronized Optional<byte[]> getDecryptedBytes() throws NoSuchAlgorithmException, IOException {

		Optional<byte[]> encryptedModel = getEncryptedBytes();
		// An empty read result is passed through as empty, with no decryption attempted.
		if (encryptedModel.isPresent()) {
			try {

				// Try to decrypt the current file
				encryptedModel = Optional.of( settingsProtectionService.getDecryptedData(key, encryptedModel.get()) );

			} catch (CipherDecryptionException ex) {

				// Fall back to the backup file; a failure here is passed on as CipherDecryptionException.
				encryptedModel = getEncryptedBackupBytes();
				// If no backup can be read, the result is empty and the first decryption error is
				// dropped.
				if (encryptedModel.isPresent()) {
					encryptedModel = Optional.of( settingsProtectionService.getDecryptedData(key, encryptedModel.get()) );
				}

			}

		}
	
		// By this point the bytes are decrypted, despite the variable's name.
		return encryptedModel;
	}

	/**
	 * Search for existing/current or backup settings file and returns its bytes, if
	 * present.
	 * 
	 * @return the existing bytes from file or backup file or an empty optional
	 */
	synchronized Optional<byte[]> getEncryptedBytes() {

		Path settingsPath = Paths.get(treePathFactory.create(modelName).getName());

		// read the main file
		try {
			// checkLength is passed so the read can reject files shorter than 28 bytes.
			return fileService.readAllBytesWithBackup(settingsPath, checkLength, strRes);
		} catch (IOException ex) {
			LOGGER.error(strRes.format("json.failed.bytes.0", modelName), ex);
		}
		
		return Optional.empty();

	}

	private synchronized Optional<byte[]> getEncryptedBackupBytes() {

		Path settingsPath = Paths.get(treePathFactory.create(modelName).getName());

		// read the backup file
		try {
			// An IOException here yields an empty result, which the caller treats as having no
			// backup.
			return fileService.readAllBackupBytes(settingsPath, checkLength, strRes);
		} catch (IOException ex) {
			// do nothing as this is the second attempt
		}
		
		return Optional.empty();

	}


}
