/*
 * Reads and writes the per-volume provider choices as JSON, using the shared ObjectMapper and
 * FileService, at the file named by VssModelDto.MODEL_NAME under the configuration folder. load
 * and save handle the file side. The public convert methods map between VssModel and its DTOs for
 * the web side, and every direction passes through the private configuration convert.
 */
package com.jalvelio.service.vss;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.vss.VssModelDto;
import com.jalvelio.dto.vss.VssProviderConfigurationDto;
import com.jalvelio.dto.vss.VssProviderModelDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Keeps the provider chosen for each volume in VssModel.json in the configuration folder, and
 * converts the model to and from its web form.
 */
@Component
public class VssFeatureIO {
    private final ConfigPath configPath;
    private final FileService fileService;
    private final ObjectMapper objectMapper;

    public VssFeatureIO(ConfigPath configPath, FileService fileService, ObjectMapper objectMapper) {
        this.configPath = configPath;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
    }

    /** No file means no volume has a provider of its own. */
    public List<VssModel.VssProviderConfiguration> load() {
        Path path = configPath.resolve(VssModelDto.MODEL_NAME);
        try {
            if (!fileService.exists(path)) {
                // An empty list here is the same result as a file that lists no configurations.
                return Collections.emptyList();
            }
            VssModelDto dto = objectMapper.readValue(fileService.readAllBytes(path), VssModelDto.class);
            // Only the providerConfiguration part of the DTO is read; any providers list in the
            // file is ignored.
            return dto.getProviderConfiguration().stream().map(this::convert).collect(Collectors.toList());
        } catch (IOException e) {
            // Both read failures and JSON parse failures end up here, since Jackson's processing
            // exceptions are IOExceptions, so callers get an unchecked exception rather than an
            // empty result.
            throw new UncheckedIOException(e);
        }
    }

    /** Only the configurations are stored; the providers are read from the host each time. */
    public void save(List<VssModel.VssProviderConfiguration> configurations) {
        // The providers list is written empty, so the stored file holds only the
        // volume-to-provider pairs, which is exactly what load reads back.
        VssModelDto dto = new VssModelDto(Collections.emptyList(), configurations.stream()
                .map(this::convert).collect(Collectors.toList()));
        try {
            fileService.write(configPath.resolve(VssModelDto.MODEL_NAME), objectMapper.writeValueAsBytes(dto));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public VssModelDto convert(VssModel model) {
        // Each provider keeps only its id and name; the version does not reach the web form.
        return new VssModelDto(
                model.getProviders().stream().map(p -> new VssProviderModelDto(p.getId(), p.getName())).collect(ImmutableList.toImmutableList()),
                model.getProviderConfigurations().stream()
                        .map(this::convert).collect(ImmutableList.toImmutableList()));
    }

    private VssProviderConfigurationDto convert(VssModel.VssProviderConfiguration configuration) {
        return new VssProviderConfigurationDto(configuration.getVolumeId(), configuration.getProviderId());
    }

    public VssModel.VssProviderConfiguration convert(VssProviderConfigurationDto dto) {
        return new VssModel.VssProviderConfiguration(dto.getVolumeId(), dto.getProviderId());
    }
}
