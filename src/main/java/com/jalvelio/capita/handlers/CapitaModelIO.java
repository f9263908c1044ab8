/*
 * Reads, writes and deletes the CapitaModel as JSON in a single file whose path comes from
 * treePathFactory.create(modelName).getName(). Reading records a READ_JSON outcome in the caller's
 * task map. Writing reports its outcome as a Response. Deleting reports failure by throwing.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaModelIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaModelIO.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final String modelName;

    public CapitaModelIO(TreePathFactory treePathFactory, ObjectMapper objectMapper, FileService fileService, StringResource strRes, String modelName) {
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.modelName = modelName;
    }

    public Optional<CapitaModel> getModel(Map<CapitaTask, Response> tasks) {
        // A missing file returns empty without recording any task, whereas a read or parse
        // failure, which Jackson reports as an IOException, records a Failure before returning
        // empty, so the map must accept puts.
        Path path = Paths.get(treePathFactory.create(modelName).getName());
        try {
            if (!fileService.exists(path)) {
                return Optional.empty();
            }
            byte[] bytes = fileService.readAllBytes(path);
            CapitaModel model = objectMapper.readValue(bytes, CapitaModel.class);
            tasks.put(CapitaTask.READ_JSON, new Response.Success(path.toString()));
            return Optional.of(model);
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.map.0"), path.toString());
            LOGGER.error(message, ex);
            tasks.put(CapitaTask.READ_JSON, new Response.Failure(message));
            return Optional.empty();
        }
    }

    public Response setModel(CapitaModel model) {
        Path modelPath = Paths.get(treePathFactory.create(modelName).getName());
        try {
            // Serializing before the delete leaves the current file in place when the model cannot
            // be written out; a failing write after the delete leaves no file.
            byte[] modelBytes = objectMapper.writeValueAsBytes(model);
            fileService.deleteIfExists(modelPath);
            fileService.write(modelPath, modelBytes);
            LOGGER.info(MessageFormat.format(strRes.getString("json.updated.disk.0"), modelName));
            return new Response.Success(modelPath.toString());
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.create.0"), modelPath.toString());
            LOGGER.error(message, ex);
            return new Response.Failure(message);
        }
    }

    public byte[] toBytes(CapitaModel model) throws IOException {
        return objectMapper.writeValueAsBytes(model);
    }

    public void removeModel() throws IOException {
        Path modelPath = Paths.get(treePathFactory.create(modelName).getName());
        try {
            fileService.deleteIfExists(modelPath);
            LOGGER.debug(MessageFormat.format(strRes.getString("json.delete.0"), modelName));
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.delete.0"), modelName);
            LOGGER.error(message, ex);
            // The new exception carries only the formatted message, and the original cause is
            // logged here rather than chained.
            throw new IOException(message);
        }
    }

}
