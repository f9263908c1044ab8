/*
 * Lays out local copy backups under a temporary root, one folder per backup inside the account's
 * folder, each with an empty layout file and metadata. It then checks that
 * LocalCopyPatchChainValidator maps every backup to true. There are two chains: a full with two
 * incrementals that both name it as base, and a second full with one incremental.
 */
package com.jalvelio.service.local.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.localcopy.LocalCopyModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalCopyPatchChainValidatorTest {

    @TempDir
    Path localCopyPath;

    /**
     * A random account id, so the backups can only be found through this id's folder under the
     * root.
     */
    private final UUID accountId = UUID.randomUUID();
    private final LocalCopyMetadataService metadataService =
            new LocalCopyMetadataService(FileService.INSTANCE, new ObjectMapperFactory().createMapper());

    @Test
    void everyChainThatReachesAFullBackupIsValid() throws Exception {
        backup("20240101000000", BackupMode.FULL, Optional.empty());
        // This incremental and the next both name the first full as their base, so two
        // incrementals share one base rather than forming a line.
        backup("20240102000000", BackupMode.INCREMENTAL, Optional.of("20240101000000"));
        backup("20240103000000", BackupMode.INCREMENTAL, Optional.of("20240101000000"));
        // A second full starts a new chain, and the last incremental is based on it.
        backup("20240104000000", BackupMode.FULL, Optional.empty());
        backup("20240105000000", BackupMode.INCREMENTAL, Optional.of("20240104000000"));

        // The result maps each backup name to its validity; all five must be present and true.
        Map<String, Boolean> dates = validator().getDates(accountId);

        assertEquals(Map.of("20240101000000", true, "20240102000000", true, "20240103000000", true,
                "20240104000000", true, "20240105000000", true), dates);
    }

    /**
     * Creates the folder as root/account/name, an empty name.layout file in it, and metadata with
     * the mode, the base converted through BackupDate when there is one, size 0 and a disabled
     * abort token.
     */
    private void backup(String date, BackupMode mode, Optional<String> baseDate) throws Exception {
        Path folder = Files.createDirectories(localCopyPath.resolve(accountId.toString()).resolve(date));
        Files.createFile(folder.resolve(date + ".layout"));
        metadataService.createBackupMetadata(folder, mode,
                baseDate.map(base -> BackupDate.fromInstant(BackupDate.getDate(base))), 0L, AbortionToken.DISABLED);
    }

    private LocalCopyPatchChainValidator validator() {
        // Only getModel is overridden, so the model the validator is given names the temporary
        // root as its path.
        LocalCopyFeatureService featureService = new LocalCopyFeatureService(null, null, null, null, null, null, null,
                null, null) {
            @Override
            public LocalCopyModel getModel() {
                return new LocalCopyModel.Builder().path(localCopyPath.toString()).build();
            }
        };
        return new LocalCopyPatchChainValidator(metadataService, featureService, FileService.INSTANCE);
    }
}
