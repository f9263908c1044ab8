/*
 * Reads and writes the VSS change block tracking settings as a JSON file in the config folder,
 * through the shared FileService and ObjectMapper. getModel resolves and reads the file on every
 * call with no caching, so the next read sees a setModel write. isEnabled is derived from
 * getModel.
 */
package com.jalvelio.service.cbtvss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The settings of change block tracking for VSS backups, kept as VssCbtModel.json in the config
 * folder. Without a saved model the tracking is off.
 */
@Component
public class VssCbtFeatureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssCbtFeatureService.class);
    /**
     * Both read and write resolve this name against ConfigPath, so they always meet the same file.
     */
    private static final String MODEL_NAME = "VssCbtModel.json";

    private final ConfigPath configPath;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;

    @Autowired
    public VssCbtFeatureService(ConfigPath configPath, FileService fileService, ObjectMapper objectMapper, StringResource strRes) {
        this.configPath = configPath;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
    }

    /**
     * VSS exists on Windows only.
     */
    public boolean isSupported() {
        return Platform.isWindows();
    }

    /**
     * The setting store is not consulted; the answer comes from the config file alone.
     */
    public boolean isEnabled(SettingStore settingStore) {
        return getModel().isEnabled();
    }

    /**
     * A model that cannot be read counts as tracking off.
     */
    public VssCbtSettingsModel getModel() {
        Path path = configPath.resolve(MODEL_NAME);
        try {
            if (fileService.exists(path)) {
                // Jackson reports a parse failure as an IOException subtype, so bad JSON also
                // lands in the catch.
                return objectMapper.readValue(fileService.readAllBytes(path), VssCbtSettingsModel.class);
            }
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), path), ex);
        }
        // Reached both when the file is absent and after a logged read failure; it is the model
        // from an empty builder.
        return new VssCbtSettingsModel.Builder().build();
    }

    public void setModel(VssCbtSettingsModel model) throws IOException {
        // Replaces the file with the serialized model. An IOException propagates to the caller,
        // and the log line below is then skipped.
        fileService.write(configPath.resolve(MODEL_NAME), objectMapper.writeValueAsBytes(model));
        LOGGER.info(MessageFormat.format(strRes.getString("json.updated.disk.0"), MODEL_NAME));
    }
}
