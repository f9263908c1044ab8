/*
 * Exposes the stored throttle schedule to the rest of the program and contributes it as backup
 * metadata. Reads and writes go through ThrottleScheduleIO, which holds the schedule as a DTO;
 * ThrottleScheduleMapper converts it to the ThrottleSchedule domain type and back. Nothing is
 * cached, so each query reads the file again.
 */
package com.jalvelio.service.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.throttle.ThrottleScheduleDto;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.throttle.ThrottleSchedule;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThrottleScheduleService implements MetaDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottleScheduleService.class);

    private final ThrottleScheduleIO throttleScheduleIO;
    private final ThrottleScheduleMapper throttleScheduleMapper;
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;

    @Autowired
    public ThrottleScheduleService(ThrottleScheduleIO throttleScheduleIO,
                                   ThrottleScheduleMapper throttleScheduleMapper,
                                   TreePathFactory treePathFactory,
                                   StringResource stringResource) {
        this.throttleScheduleIO = throttleScheduleIO;
        this.throttleScheduleMapper = throttleScheduleMapper;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
    }

    /**
     * The stored DTO is imported to a domain schedule and exported back; with no stored schedule a
     * new empty DTO is returned instead of null.
     */
    public ThrottleScheduleDto getTransferModel() {
        return getModel()
                .map(throttleScheduleMapper::exportTransferModel)
                .orElse(new ThrottleScheduleDto());
    }

    public void setTransferModel(ThrottleScheduleDto throttleScheduleModel) throws IOException {
        throttleScheduleIO.setModel(throttleScheduleModel);
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * A schedule counts as enabled only when one is stored, reads back without error and reports
     * itself enabled; the settings store passed in is not consulted.
     */
    public boolean isEnabled(SettingStore store) {
        return getModelOnlyIfEnabled().isPresent();
    }

    private Optional<ThrottleSchedule> getModel() {
        Optional<ThrottleScheduleDto> model = throttleScheduleIO.getModel();
        return model.map(throttleScheduleMapper::importTransferModel);
    }

    public Optional<ThrottleSchedule> getModelOnlyIfEnabled() {
        return getModel()
                .filter(ThrottleSchedule::isEnabled);
    }

    /**
     * The item uses the same ThrottleModel.json name as the stored file. Only an IOException from
     * serialisation leads to an empty result, after it is logged.
     */
    @Override
    public Optional<MetaDataItem> metaData() {
        String modelName = "ThrottleModel.json";
        try {
            return Optional.of(new MetaDataItem(treePathFactory.create(modelName), toBytes()));
        } catch (IOException ex) {
            LOGGER.error(stringResource.getString("json.failed.read.0"),
                    modelName, ex);
        }
        return Optional.empty();
    }

    private byte[] toBytes() throws IOException {
        return throttleScheduleIO.toBytes();
    }
}
