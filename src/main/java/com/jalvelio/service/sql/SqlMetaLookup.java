/*
 * Reads the SQL model that a backup stored as the metadata entry SqlModel.json, deserializes it
 * with Jackson as a transfer model, and pairs it with the result of FsrEnabledInBackupCheck for
 * the same backup.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.service.fsr.FsrEnabledInBackupCheck;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

public class SqlMetaLookup {

    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final FsrEnabledInBackupCheck fsrEnabledInBackupCheck;

    public SqlMetaLookup(ObjectMapper objectMapper,
                         TreePathFactory treePathFactory,
                         FsrEnabledInBackupCheck fsrEnabledInBackupCheck) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.fsrEnabledInBackupCheck = fsrEnabledInBackupCheck;
    }

    public Optional<SqlBackupModel> findModel(MetaInput backupMetaInput) throws IOException {
        TreePath modelPath = treePathFactory.create("SqlModel.json");
        // A backup without that entry yields Optional.empty rather than an error. Read and parse
        // failures surface as IOException.
        if (!backupMetaInput.listMeta().contains(modelPath)) {
            return Optional.empty();
        }

        // The whole entry is read into memory before it is parsed.
        byte[] bytes = backupMetaInput.readMeta(modelPath);
        SqlTransferModel model = objectMapper.readValue(bytes, SqlTransferModel.class);
        return Optional.of(new SqlBackupModel(model, fsrEnabledInBackupCheck.isEnabled(backupMetaInput)));
    }

}
