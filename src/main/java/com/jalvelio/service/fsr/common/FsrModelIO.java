package com.jalvelio.service.fsr.common;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Maps the model to and from its transfer model, and reads and writes FsrModel.json in a
 * directory or as a backup's metadata item.
 */
@Component
public class FsrModelIO {
    public static final String MODEL_NAME = "FsrModel.json";

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;

    public FsrModelIO(FileService fileService, ObjectMapper objectMapper, TreePathFactory treePathFactory) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
    }

    public FsrModel load(FsrTransferModel transferModel) {
        return new FsrModel(new FsrModel.UserModel(transferModel.isEnabled()), Optional.empty());
    }

    public FsrTransferModel save(FsrModel model) {
        return new FsrTransferModel(model.isEnabled());
    }

    /** Empty when the directory holds no model file. */
    public Optional<FsrModel.UserModel> loadApplicationModel(Path modelDirPath) throws IOException {
        Path modelPath = modelDirPath.resolve(MODEL_NAME);
        if (!fileService.exists(modelPath)) {
            return Optional.empty();
        }
        return Optional.of(objectMapper.readValue(fileService.readAllBytes(modelPath), FsrModel.UserModel.class));
    }

    public void saveApplicationModel(FsrModel.UserModel userModel, Path modelDirPath) throws IOException {
        fileService.write(modelDirPath.resolve(MODEL_NAME), objectMapper.writeValueAsBytes(userModel));
    }

    /** The item written into a backup's metadata: the transfer model of the effective choice. */
    public MetaDataItem createMetaDataItem(FsrModel model) throws IOException {
        return new MetaDataItem(treePathFactory.create(MODEL_NAME), objectMapper.writeValueAsBytes(save(model)));
    }
}
