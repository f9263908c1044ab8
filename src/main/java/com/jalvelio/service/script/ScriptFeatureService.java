/*
 * Exposes the stored script settings as a feature with a fixed id and internal name. Its enabled
 * state, transfer model and writes all go through ScriptModelIO, which reads the model file on
 * each call, so no state is kept here. validateModel is a separate step from setTransferModel,
 * which stores whatever model it is given; validation rejects enabled scripts whose command is not
 * an existing file at an absolute path.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.ModelCustomizer;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.jalvelio.dto.scripts.PreScriptModel;
import com.jalvelio.dto.scripts.Script;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manages the script model and allows read/write access
 */
public class ScriptFeatureService implements IdentifiableFeature, ModelCustomizer<ScriptsModel> {

    private final ScriptModelIO scriptModelIO;

    @Autowired
    ScriptFeatureService(ScriptModelIO scriptModelIO) {
        this.scriptModelIO = scriptModelIO;
    }

    @Override
    public int getId() {
        return 76;
    }

    @Override
    public String getInternalName() {
        return "SCRIPT";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {

        // The setting store is not consulted; the feature is enabled only when the stored backup
        // task has an enabled pre or post script, and a missing file, task or script means
        // disabled.
        Optional<ScriptsModel> modelOptional = scriptModelIO.getModel();
        if (modelOptional.isPresent()) {
            Optional<ScriptTaskModel> backupTask = modelOptional.get().getBackup();
            if (backupTask.isPresent()) {
                Optional<PreScriptModel> preBackup = backupTask.get().getPre();
                Optional<SimpleScriptModel> postBackup = backupTask.get().getPost();
                if ((preBackup.isPresent() && preBackup.get().isEnabled()) ||
                        (postBackup.isPresent() && postBackup.get().isEnabled())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty(SettingStore store) {
        return true;
    }

    @Override
    public ScriptsModel getTransferModel() {
        Optional<ScriptsModel> model = scriptModelIO.getModel();
        // Without a stored model, callers get a model with an empty backup task instead of null.
        if (!model.isPresent()) {
            return scriptModelIO.emptyScriptModel();
        }
        return model.get();
    }

    byte[] toBytes(ScriptsModel model) throws IOException {
        return scriptModelIO.toBytes(model);
    }

    /**
     * Every enabled script must name an existing script file by its full path: the scripts run
     * from their own folder.
     */
    public void validateModel(ScriptsModel model) throws InvalidScriptlocationException {
        // A model without a backup task has nothing to check and passes.
        Optional<ScriptTaskModel> backupTask = model.getBackup();
        if (!backupTask.isPresent()) {
            return;
        }
        ScriptTaskModel task = backupTask.get();
        // All five script slots of the backup task are checked, not only pre and post; absent or
        // disabled slots are skipped.
        for (Optional<? extends Script> script : List.of(task.getPre(), task.getBeforeSnapshotStart(),
                task.getAfterSnapshotStart(), task.getAfterSnapshotClose(), task.getPost())) {
            if (script.isPresent() && script.get().isEnabled()) {
                checkLocation(script.get().getCommand());
            }
        }
    }

    private static void checkLocation(String command) throws InvalidScriptlocationException {
        try {
            // Null or empty commands become a null path so they fail the same check; Paths.get
            // throws InvalidPathException for strings the file system cannot parse, which is
            // reported the same way.
            Path path = Strings.isNullOrEmpty(command) ? null : Paths.get(command);
            // A relative path, a directory or a missing file fails; e.g. "run.sh" is rejected
            // because it is not absolute.
            if (path == null || !path.isAbsolute() || !Files.isRegularFile(path)) {
                throw new InvalidScriptlocationException(command);
            }
        } catch (InvalidPathException e) {
            throw new InvalidScriptlocationException(command);
        }
    }

    @Override
    public void setTransferModel(ScriptsModel model) throws IOException {
        scriptModelIO.setModel(model);
    }

    /**
     * A script that is not a file at a full path.
     */
    public static class InvalidScriptlocationException extends Exception {
        InvalidScriptlocationException(String command) {
            super("Invalid script location: " + command);
        }
    }
}
