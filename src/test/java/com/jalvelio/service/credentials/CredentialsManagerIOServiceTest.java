/*
 * Stores credential models through CredentialsManagerIOService in a file under a temporary folder,
 * and checks that a failed write leaves what was stored before readable. The first test swaps an
 * encryption callback from passing bytes through to throwing. The second uses real protection from
 * the factory under a key read from a mutable holder, and changes that key between calls.
 */
package com.jalvelio.service.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.security.SettingsProtectionService;
import com.jalvelio.security.SettingsProtectionServiceFactory;
import com.jalvelio.service.credentials.model.CredentialEntryModel;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsManagerIOServiceTest {

    @TempDir
    Path folder;

    @Test
    void failedSaveKeepsTheStoredCredentials() throws Exception {
        // A one-element array, because the anonymous class below can only capture an effectively
        // final local; the test flips the flag inside it later.
        boolean[] encryptionWorks = {true};
        SettingsProtectionService protection = new SettingsProtectionService() {
            @Override
            public byte[] getEncryptedData(String key, byte[] data) throws NoSuchAlgorithmException {
                if (!encryptionWorks[0]) {
                    throw new NoSuchAlgorithmException("AES");
                }
                // While the flag is set, encryption returns its input unchanged, so the first save
                // goes through.
                return data;
            }

            @Override
            public byte[] getDecryptedData(String key, byte[] data) {
                return data;
            }
        };
        CredentialsManagerIOService io = new CredentialsManagerIOService(new TreePathFactory(false), new ObjectMapper(),
                FileService.INSTANCE, StringResource.UNUSED, folder.resolve("Credentials.store").toString(), () -> "key",
                protection);
        CredentialsManagerModel stored = new CredentialsManagerModel(Collections.emptyList(), Collections.singletonList(
                new CredentialEntryModel(UUID.randomUUID(), new CredentialsModel("backup", "secret"))));
        io.setModel(stored);

        // From here encryption throws, so the second save fails with NoSuchAlgorithmException.
        encryptionWorks[0] = false;
        assertThrows(NoSuchAlgorithmException.class,
                () -> io.setModel(new CredentialsManagerModel(Collections.emptyList(), Collections.emptyList())));

        // getModel must still return the first model, not the empty one whose save failed.
        assertEquals(Optional.of(stored), io.getModel());
    }

    @Test
    void addingUnderAKeyThatCannotReadTheStoreKeepsTheStoredCredentials() throws Exception {
        // Holder read whenever the key supplier is called, so the test can switch keys between
        // operations.
        String[] key = {"old-key"};
        CredentialsManagerIOService io = new CredentialsManagerIOService(new TreePathFactory(false), new ObjectMapper(),
                FileService.INSTANCE, StringResource.UNUSED, folder.resolve("Credentials.store").toString(), () -> key[0],
                SettingsProtectionServiceFactory.create(new SecureRandom()));
        CredentialsManagerService service = new CredentialsManagerService(io, new TreePathFactory(false));
        // The first entry is stored under old-key, and its id is kept for the read-back at the
        // end.
        UUID stored = service.addCredentials(new CredentialsModel("backup", "secret"), CredentialsType.NETWORK);

        // The add under the other key is expected to fail with IOException.
        key[0] = "new-key";
        assertThrows(IOException.class,
                () -> service.addCredentials(new CredentialsModel("share", "pass"), CredentialsType.NETWORK));

        // Back on the first key, the first entry must read back unchanged, which shows the failed
        // add did not replace it.
        key[0] = "old-key";
        assertEquals(Optional.of(new CredentialsModel("backup", "secret")), service.getCredentialModel(stored));
    }
}
