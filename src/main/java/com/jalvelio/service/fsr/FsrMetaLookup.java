/*
 * Finds the full system recovery model in a backup's meta items and reads it from JSON with
 * Jackson. Returns empty when the backup has no such item.
 */
package com.jalvelio.service.fsr;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class FsrMetaLookup
{
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;

    public FsrMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory)
    {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
    }

    public Optional<FsrTransferModel> findModel(MetaInput backupMetaInput) throws IOException
    {
        TreePath modelPath = treePathFactory.create(FsrMetaInfo.MODEL_NAME);

        // Checking the listing first means a missing item gives an empty result instead of a read
        // error.
        if (!backupMetaInput.listMeta().contains(modelPath))
        {
            return Optional.empty();
        }

        byte[] bytes = backupMetaInput.readMeta(modelPath);
        // Malformed JSON throws a Jackson exception, which is an IOException and reaches the
        // caller.
        FsrTransferModel model = objectMapper.readValue(bytes, FsrTransferModel.class);
        return Optional.of(model);
    }
}
