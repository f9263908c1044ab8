package com.jalvelio.service.fsr.common;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Finds the stored FsrModel.json in a backup's metadata or in a configuration directory.
 */
@Component
public class FsrMetaLookup extends com.jalvelio.service.fsr.FsrMetaLookup {
    private final ObjectMapper objectMapper;
    private final FileService fileService;

    public FsrMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory, FileService fileService) {
        super(objectMapper, treePathFactory);
        this.objectMapper = objectMapper;
        this.fileService = fileService;
    }

    /** Empty when the directory holds no model; a file that fails to parse throws IOException. */
    public Optional<FsrTransferModel> findModel(Path configLocation) throws IOException {
        Path modelPath = configLocation.resolve(FsrModelIO.MODEL_NAME);
        if (!fileService.exists(modelPath)) {
            return Optional.empty();
        }
        return Optional.of(objectMapper.readValue(fileService.readAllBytes(modelPath), FsrTransferModel.class));
    }
}
