/*
 * Reads and writes the volume snapshot configuration as JSON in the configuration folder.
 * getAnnotatedConfig reads the stored model once and wraps each value in a ConfigAnnotation with a
 * false default for flags, no default provider and no profiled value. It hands the result to
 * VolumeSnapshotAnnotatedConfig. setConfig writes a temporary file and moves it over the stored
 * one. Both the read and the write synchronize on the service instance.
 */
package com.talrotro.volsnap.config;

import com.jalvelio.common.config.ConfigPath;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Keeps the volume snapshot configuration in "VolumeSnapshotConfig.json" in the configuration
 * folder. Without that file snapshots are off, with no default provider and no volume settings.
 */
@Component
public class VolumeSnapshotConfigService {

    static final String CONFIG_FILE_NAME = "VolumeSnapshotConfig.json";

    private final ConfigPath configPath;
    private final ObjectMapper objectMapper;

    public VolumeSnapshotConfigService(ConfigPath configPath, ObjectMapper objectMapper) {
        this.configPath = configPath;
        this.objectMapper = objectMapper;
    }

    /**
     * @throws UncheckedIOException if the stored file can't be read
     */
    public VolumeSnapshotAnnotatedConfig getAnnotatedConfig() {
        // Reading once means every annotation comes from the same version of the file.
        Optional<VolumeSnapshotConfigModelV0> stored = getStoredConfig();
        Map<String, VolumeSnapshotAnnotatedConfig.AnnotatedVolumeConfig> volumes = new HashMap<>();
        // Each stored volume becomes an annotated entry with default false and its stored flag.
        // Its provider has no default, so a volume without one reports an empty provider with
        // source DEFAULTED.
        stored.ifPresent(model -> model.getVolumeConfig().forEach((name, volume) -> volumes.put(name,
                new VolumeSnapshotAnnotatedConfig.AnnotatedVolumeConfig(
                        new ConfigAnnotation<>(Optional.of(false), Optional.of(volume.isEnabled()), Optional.empty()),
                        new ConfigAnnotation<>(Optional.empty(), volume.getProvider(), Optional.empty())))));
        // Without a file, the stored values are empty, so isEnabled is false and getSource reports
        // DEFAULTED.
        return new VolumeSnapshotAnnotatedConfig(
                new ConfigAnnotation<>(Optional.of(false), stored.map(VolumeSnapshotConfigModelV0::isEnabled), Optional.empty()),
                new ConfigAnnotation<>(Optional.empty(), stored.flatMap(VolumeSnapshotConfigModelV0::getDefaultProvider), Optional.empty()),
                volumes,
                stored.map(VolumeSnapshotConfigModelV0::getProviderConfig).orElse(Map.of()),
                objectMapper);
    }

    /**
     * Replaces the stored configuration; the file is written beside the old one and then moved
     * over it, so a failed write leaves the old configuration.
     */
    public synchronized void setConfig(VolumeSnapshotConfigModelV0 config) throws IOException {
        Path file = configPath.resolve(CONFIG_FILE_NAME);
        // The temporary file sits in the same folder under a fixed name. The synchronized
        // setConfig keeps two writers from this instance from sharing it.
        Path temporary = file.resolveSibling(CONFIG_FILE_NAME + ".tmp");
        objectMapper.writeValue(temporary.toFile(), config);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The same monitor as setConfig, so a read never runs while this instance is moving a new file
     * into place.
     */
    private synchronized Optional<VolumeSnapshotConfigModelV0> getStoredConfig() {
        Path file = configPath.resolve(CONFIG_FILE_NAME);
        // A missing file is not an error; it yields every default.
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(objectMapper.readValue(file.toFile(), VolumeSnapshotConfigModelV0.class));
        } catch (IOException ex) {
            // Wrapped unchecked because getAnnotatedConfig declares no IOException. A malformed
            // file therefore fails the caller instead of falling back to defaults.
            throw new UncheckedIOException("Cannot read " + file, ex);
        }
    }
}
