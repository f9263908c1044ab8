/*
 * Reads the Exchange model stored in a backup's metadata, if there is one. findModel looks up
 * "ExchangeModel.json" in the metadata listing, deserializes it with Jackson into an
 * ExchangeTransferModel, and wraps it together with the FSR-enabled flag computed from the same
 * metadata input.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.service.fsr.FsrEnabledInBackupCheck;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

class ExchangeMetaLookup {
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final FsrEnabledInBackupCheck fsrEnabledInBackupCheck;

    public ExchangeMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory, FsrEnabledInBackupCheck fsrEnabledInBackupCheck) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.fsrEnabledInBackupCheck = fsrEnabledInBackupCheck;
    }
    
    public Optional<ExchangeBackupModel> findModel(MetaInput backupMetaInput) throws IOException {
        TreePath modelPath = treePathFactory.create("ExchangeModel.json");
        // A backup without this entry is not an error; callers get an empty Optional and may treat
        // the backup as having no Exchange data.
        if (!backupMetaInput.listMeta().contains(modelPath)) {
            return Optional.empty();
        }

        byte[] bytes = backupMetaInput.readMeta(modelPath);
        // Failures while reading or parsing are not caught here and propagate to the caller as
        // IOException.
        ExchangeTransferModel model = objectMapper.readValue(bytes, ExchangeTransferModel.class);
        // The FSR check reads the same metadata input, so the resulting model carries that
        // backup's flag alongside its transfer model.
        return Optional.of(new ExchangeBackupModel(model, fsrEnabledInBackupCheck.isEnabled(backupMetaInput)));
    }
}
