/*
 * Loads and stores the script configuration as JSON in a model file, and keeps a "scripts"
 * directory beside that file. getModel creates the directory, reads and deserializes the file,
 * switches off any script that is enabled but has no command, and returns the model with its
 * directory path set to that folder. setModel serializes the model and replaces the file. The
 * remaining methods serialize objects, return a script file's raw bytes, or build a default model
 * that points at the same folder.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.scripts.PreScriptModel;
import com.jalvelio.dto.scripts.Script;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptModelIO {

    static final String SCRIPT_FOLDER_NAME = "scripts";

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptModelIO.class);

    private final StringResource strRes;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final Path scriptModelPath;
    private final Path scriptFolderPath;

    ScriptModelIO(ObjectMapper objectMapper,
                  FileService fileService,
                  StringResource strRes,
                  Path scriptModelPath) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.scriptModelPath = scriptModelPath;
        scriptFolderPath = scriptModelPath.resolveSibling(SCRIPT_FOLDER_NAME);
    }

    Optional<ScriptsModel> getModel() {
        try {
            // The directory is created on every read, even when no model file exists yet. A
            // failure here is only logged, so the read still goes ahead.
            prepareScriptsDirectory();
            if (!fileService.exists(scriptModelPath)) {
                return Optional.empty();
            }
            final byte[] scriptBytes = fileService.readAllBytes(scriptModelPath);
            final ScriptsModel scriptsModel = disableEmptyPathsIfPresent(objectMapper.readValue(scriptBytes, ScriptsModel.class));
            // The directory path stored in the file is discarded and replaced by the folder
            // derived from the model path, so the returned model always points at the current
            // scripts folder.
            return Optional.of(new ScriptsModel(scriptsModel.getBackup(), scriptFolderPath.toString()));
        } catch (IOException ie) {
            // A read or parse failure is logged and returned as empty, the same result as a
            // missing file, so callers can't tell the two cases apart.
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), "ScriptsModel.json"), ie);
        }
        return Optional.empty();
    }

    private ScriptsModel disableEmptyPathsIfPresent(ScriptsModel scriptsModel) {
        // Each script that is present goes through its check and into a builder copied from the
        // original backup model. The rebuilt model is then compared with the original using
        // equals.
        return scriptsModel.getBackup().map(backup -> {
            ScriptTaskModel.Builder builder = ScriptTaskModel.builder(backup);
            backup.getPre().ifPresent(s -> builder.pre(checkAndFixPreScript(s)));
            backup.getPost().ifPresent(s -> builder.post(checkScriptModel(s)));
            backup.getAfterSnapshotClose().ifPresent(s -> builder.afterSnapshotClose(checkScriptModel(s)));
            backup.getBeforeSnapshotStart().ifPresent(s -> builder.beforeSnapshotStart(checkScriptModel(s)));
            backup.getAfterSnapshotStart().ifPresent(s -> builder.afterSnapshotStart(checkScriptModel(s)));
            ScriptTaskModel modified = builder.build();
            // Returning null when nothing changed makes the map empty, so orElse hands back the
            // original model. The same happens when the model has no backup entry.
            return !backup.equals(modified) ? new ScriptsModel(Optional.of(modified), scriptsModel.getScriptDirectoryPath()) : null;
        }).orElse(scriptsModel);
    }

    private SimpleScriptModel checkScriptModel(SimpleScriptModel scriptModel) {
        return (enabledWithEmptyPath(scriptModel)) ? new SimpleScriptModel(false, null) : scriptModel;
    }

    private PreScriptModel checkAndFixPreScript(PreScriptModel model) {
        return enabledWithEmptyPath(model) ? new PreScriptModel(false, null, false) : model;
    }

    /**
     * A command counts as empty only when it is null or "". A whitespace-only command, or a
     * disabled script with no command, passes through unchanged.
     */
    private boolean enabledWithEmptyPath(Script s) {
        return s.isEnabled() && Strings.isNullOrEmpty(s.getCommand());
    }

    private void prepareScriptsDirectory() {
        try {
            fileService.createDirectories(scriptFolderPath);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("script.error.creating.directory", ex));
        }
    }

    void setModel(ScriptsModel model) throws IOException {
        // The model is serialized before the old file is removed, so a failed serialization keeps
        // it; a failed write can still leave no model file, and the next read then returns empty.
        byte[] modelBytes = objectMapper.writeValueAsBytes(model);
        fileService.deleteIfExists(scriptModelPath);
        fileService.write(scriptModelPath, modelBytes);
    }

    ScriptsModel emptyScriptModel() {
        return new ScriptsModel(Optional.of(new ScriptTaskModel()), scriptFolderPath.toString());
    }

    /**
     * Uses the same mapper as the model file, so the bytes match the format that getModel reads
     * back.
     */
    byte[] writeToBytes(Object object) throws IOException {
        return objectMapper.writeValueAsBytes(object);
    }

    /**
     * Returns the script file's bytes exactly as stored, with no JSON mapping. An I/O failure
     * propagates to the caller.
     */
    byte[] writeScriptToBytes(Path scriptPath) throws IOException {
        return fileService.readAllBytes(scriptPath);
    }

    Path getScriptsDirectory() {
        return scriptFolderPath;
    }
}
