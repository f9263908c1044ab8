/*
 * Stores the scripts model as JSON in a file named ScriptsModel.json, whose location comes from
 * the tree path factory, using the shared Jackson mapper and file service. getModel and setModel
 * resolve the path on each call, while toBytes serializes the same way without touching the file.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptModelIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptModelIO.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;

    ScriptModelIO(TreePathFactory treePathFactory,
                  ObjectMapper objectMapper,
                  FileService fileService,
                  StringResource strRes) {
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
    }

    /**
     * A missing file and any read or parse failure both give an empty result; failures are logged
     * rather than thrown, since Jackson's parsing errors are IOExceptions.
     */
    Optional<ScriptsModel> getModel() {
        String modelName = "ScriptsModel.json";
        Path scriptPath = Paths.get(treePathFactory.create(modelName).getName());

        try {
            if (!fileService.exists(scriptPath)) {
                return Optional.empty();
            }
            byte[] scriptBytes = fileService.readAllBytes(scriptPath);

            ScriptsModel scriptsModel = objectMapper.readValue(scriptBytes, ScriptsModel.class);
            return Optional.of(scriptsModel);
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), modelName), ex);
        }
        return Optional.empty();
    }

    void setModel(ScriptsModel model) throws IOException {
        String modelName = "ScriptsModel.json";
        Path scriptPath = Paths.get(treePathFactory.create(modelName).getName());
        // The model is serialized first; any existing file is then removed before writing.
        // Exceptions from any step propagate.
        byte[] modelBytes = objectMapper.writeValueAsBytes(model);
        // Because serialization already happened, a model Jackson cannot write leaves the old file
        // in place.
        fileService.deleteIfExists(scriptPath);
        fileService.write(scriptPath, modelBytes);
    }

    /**
     * Used when no model is stored: the backup task is present with default contents, and the
     * second constructor argument is null.
     */
    ScriptsModel emptyScriptModel() {
        return new ScriptsModel(Optional.of(
                new ScriptTaskModel()), null);
    }


    byte[] toBytes(ScriptsModel model) throws IOException {
        return objectMapper.writeValueAsBytes(model);
    }
}
