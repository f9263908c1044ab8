/*
 * Stores the throttle schedule as ThrottleModel.json through FileService, serialised with Jackson.
 * setModel strips zero-speed limits, then replaces the file; getModel returns empty when the file
 * is missing or cannot be read or parsed. toBytes reads the file again and serialises the result.
 */
package com.jalvelio.service.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.throttle.SpeedLimitDto;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ThrottleScheduleIO {
    private static final Logger logger = LoggerFactory.getLogger(ThrottleScheduleIO.class);

    private final StringResource stringResource;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;

    @Autowired
    ThrottleScheduleIO(
            StringResource stringResource,
            TreePathFactory treePathFactory,
            ObjectMapper objectMapper,
            FileService fileService) {
        this.stringResource = stringResource;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
    }

    /**
     * Edits the caller's DTO in place: its speed limit list loses every entry whose speed is zero.
     */
    public void setModel(final ThrottleScheduleDto model) throws IOException {
        List<SpeedLimitDto> limits = model.getSpeedLimits();
        // Drop limits without a speed before saving
        for (int i = limits.size() - 1; i >= 0; i--) {
            SpeedLimitDto limit = limits.get(i);
            if (limit.getSpeedInBytesPerSecond() == 0) {
                limits.remove(i);
            }
        }
        Path throttlePath = Paths.get(treePathFactory.create("ThrottleModel.json").getName());
        // Serialising before the delete means a Jackson failure leaves the existing file
        // untouched.
        byte[] modelBytes = objectMapper.writeValueAsBytes(model);
        fileService.deleteIfExists(throttlePath);
        fileService.write(throttlePath, modelBytes);
    }

    public Optional<ThrottleScheduleDto> getModel() {
        String modelName = "ThrottleModel.json";
        Path throttlePath = Paths.get(treePathFactory.create("ThrottleModel.json").getName());

        if (!fileService.exists(throttlePath)) {
            return Optional.empty();
        } else {
            try {
                byte[] bytes = fileService.readAllBytes(throttlePath);
                ThrottleScheduleDto throttleScheduleModel = objectMapper.readValue(bytes, ThrottleScheduleDto.class);
                return Optional.of(throttleScheduleModel);
            } catch (IOException ex) {
                logger.error(stringResource.getString("json.failed.read.0"),
                        modelName, ex);
                return Optional.empty();
            }
        }
    }

    byte[] toBytes() throws IOException {
        // Serialises the Optional that getModel returns, re-reading the file on every call rather
        // than using any model held in memory.
        return objectMapper.writeValueAsBytes(getModel());
    }
}
