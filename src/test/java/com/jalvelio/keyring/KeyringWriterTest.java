/*
 * Checks that KeyringWriter.writeSettingsKey throws IOException when the keyring's backup copy,
 * keyring.json.bak, can no longer be written after a first key write has succeeded. The
 * credentials service given to the writer does nothing.
 */
package com.jalvelio.keyring;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SettingsProtectionServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyringWriterTest {

    @TempDir
    Path folder;

    @Test
    void aKeyChangeThatCannotBeWrittenFails() throws Exception {
        Path keyring = folder.resolve("keyring.json");
        KeyringIO keyringIO = new KeyringIO(FileService.INSTANCE, new TreePathFactory(false), new ObjectMapper(),
                keyring.toString(), StringResource.UNUSED, SettingsProtectionServiceFactory.create(new SecureRandom()));
        CredentialsService credentials = (oldKey, newKey) -> { };
        KeyringWriter writer = new KeyringWriter(keyringIO, List.of(credentials));
        // The first write succeeds and leaves keyring.json.bak; Files.delete below would throw if
        // that file were absent.
        writer.writeSettingsKey(new byte[] {1, 2, 3});

        // The keyring's backup copy can no longer be written.
        Path backup = folder.resolve("keyring.json.bak");
        Files.delete(backup);
        // A directory in its place makes any write of a file at that path fail.
        Files.createDirectory(backup);

        // The second key change must surface that failure as an IOException.
        assertThrows(IOException.class, () -> writer.writeSettingsKey(new byte[] {4, 5, 6}));
    }
}
