/*
 * Spring component that holds the services every report store shares and builds an
 * AnalysisTaskStore on request, adding the setting store, account id and anonymity flag that vary
 * per run.
 */
package com.jalvelio.service.analysis;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalysisTaskStoreFactory {
    private final StringResource strRes;
    private final ObjectMapper objectMapper;
    private final DataLocation dataLocation;
    private final FileService fileService;
    private final SystemService systemService;

    @Autowired
    public AnalysisTaskStoreFactory(StringResource strRes, ObjectMapper objectMapper, DataLocation dataLocation, FileService fileService, SystemService systemService) {
        this.strRes = strRes;
        this.objectMapper = objectMapper;
        this.dataLocation = dataLocation;
        this.fileService = fileService;
        this.systemService = systemService;
    }

    /**
     * Each call returns a new store and nothing is cached, so two calls with the same arguments
     * give two independent instances.
     */
    public AnalysisTaskStore create(SettingStore settingStore, UUID accountId, boolean anonymous) {
        return new AnalysisTaskStore(strRes, objectMapper, dataLocation, fileService, settingStore, systemService, accountId, anonymous);
    }
}
