/*
 * Converts FsrModel to and from FsrTransferModel and its JSON bytes. It reads and writes
 * FsrModel.json through FileService, either in the application folder or in a given folder. The
 * application folder is read at startup and written by FsrFeatureService.setModel.
 */
package com.jalvelio.service.fsr;

import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.config.ApplicationPath;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FsrModelIO
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FsrFeatureConfig.class);

    private final FileService fileService;
    private final ApplicationPath applicationPath;
    private final ObjectMapper objectMapper;

    @Autowired
    public FsrModelIO(FileService fileService, ApplicationPath applicationPath, ObjectMapper objectMapper)
    {
        this.fileService = fileService;
        this.applicationPath = applicationPath;
        this.objectMapper = objectMapper;
    }

    public FsrModel load(FsrTransferModel transferModel)
    {
        return new FsrModel(transferModel.isEnabled());
    }

    public FsrTransferModel save(FsrModel model)
    {
        return new FsrTransferModel(model.isEnabled());
    }

    /**
     * Used by FsrFeatureConfig to seed the shared FsrModelEditor at startup.
     */
    FsrModel loadApplicationModel()
    {
        return loadModel(applicationPath.get());
    }

    /**
     * The model stored as FsrModel.json in the given folder, read and defaulted as above.
     */
    FsrModel loadModel(Path modelDirPath)
    {
        // For example, folder "cfg" gives "cfg/FsrModel.json".
        Path modelPath = modelDirPath.resolve(FsrMetaInfo.MODEL_NAME);

        // A missing file, or a read or parse failure (which is logged), falls through to a
        // disabled model. So this method never returns null and never throws IOException.
        if (fileService.exists(modelPath))
        {
            try
            {
                byte[] valueAsBytes = fileService.readAllBytes(modelPath);
                FsrTransferModel transferModel = objectMapper.readValue(valueAsBytes, FsrTransferModel.class);
                return load(transferModel);
            }
            catch (IOException e)
            {
                LOGGER.error("Error loading full system recovery model", e);
            }
        }

        return new FsrModel(false);
    }

    private Path getApplicationModelPath()
    {
        return applicationPath.get().resolve(FsrMetaInfo.MODEL_NAME);
    }

    void saveApplicationModel(FsrModel model) throws IOException
    {
        Path modelPath = getApplicationModelPath();

        byte[] bytes = getBytes(model);
        // Write errors reach the caller.
        fileService.write(modelPath, bytes);
    }

    byte[] getBytes(FsrModel model) throws IOException
    {
		// The same JSON form is used for the application file and the backup meta item, so either
		// can be read with FsrTransferModel.
		return objectMapper.writeValueAsBytes(save(model));
	}
}
