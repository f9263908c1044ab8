package com.jalvelio.app;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.app.VersionInfo;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the version of the running application in "VersionModel.json" in the configuration folder
 * and backs it up as a metadata item, so a workspace restore can tell which version wrote a
 * backup.
 */
public class VersionService implements MetaDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionService.class);

    static final String MODEL_NAME = "VersionModel.json";

    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final ApplicationInfo applicationInfo;
    private final ObjectMapper objectMapper;
    private final ConfigPath configPath;
    private final StringResource strRes;

    private volatile VersionInfo model;

    public VersionService(FileService fileService, TreePathFactory treePathFactory, ApplicationInfo applicationInfo,
                          ObjectMapper objectMapper, ConfigPath configPath, StringResource strRes) {
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.applicationInfo = applicationInfo;
        this.objectMapper = objectMapper;
        this.configPath = configPath;
        this.strRes = strRes;
    }

    /**
     * Builds the model from the application info and writes it to the configuration folder. A
     * write failure is logged; the model is still kept in memory.
     */
    public void createModel() {
        model = new VersionInfo(applicationInfo.getLongClientVersion());
        Path path = configPath.resolve(MODEL_NAME);
        try (OutputStream out = fileService.newOutputStream(path)) {
            objectMapper.writeValue(out, model);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("json.failed.create.0", path), ex);
        }
    }

    public VersionInfo getModel() {
        if (model == null) {
            createModel();
        }
        return model;
    }

    /**
     * The version recorded in backed-up metadata; empty when the metadata holds none or it can't
     * be read.
     */
    public Optional<VersionInfo> getModelFromMeta(Map<TreePath, byte[]> metaData) {
        byte[] bytes = metaData.get(treePathFactory.create(MODEL_NAME));
        if (bytes == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(objectMapper.readValue(bytes, VersionInfo.class));
        } catch (IOException ex) {
            LOGGER.error(strRes.format("json.failed.read.0", MODEL_NAME), ex);
            return Optional.empty();
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return true;
    }

    @Override
    public Optional<MetaDataItem> metaData() {
        return metaData(CancellationToken.DISABLED).stream().findFirst();
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return Collections.singletonList(
                    new MetaDataItem(treePathFactory.create(MODEL_NAME), objectMapper.writeValueAsBytes(getModel())));
        } catch (IOException ex) {
            LOGGER.error(strRes.format("json.failed.bytes.0", MODEL_NAME), ex);
            return Collections.emptyList();
        }
    }

    /**
     * The version of a backup is only compared, never restored: the running version stays as it is.
     */
    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        getModelFromMeta(metaData).ifPresent(version -> LOGGER.debug("Backed-up version {} kept out of restore", version.getVersion()));
    }
}
