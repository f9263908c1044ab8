/*
 * A Spring component that points the shared web server address persistence at the agent's own
 * folder under the application's config directory.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.common.file.FileService;
import com.jalvelio.shared.startup.AppLocations;
import com.jalvelio.shared.web.WebServerAddressLocation;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The address the data store agent publishes in {@code <configDir>/datastore/webserver.json}.
 */
@Component
public class DataStoreIndexServerAddressPersistence extends WebServerAddressPersistence {
    private static final String DATASTORE_DIR = "datastore";

    @Autowired
    public DataStoreIndexServerAddressPersistence(ObjectMapper objectMapper, FileService fileService, AppLocations appLocations) {
        // The location is passed as a lambda, so appLocations is consulted whenever the base class
        // evaluates it, not once here.
        super(objectMapper, fileService, () -> appLocations.getConfigDir().toPath()
                .resolve(DATASTORE_DIR).resolve(WebServerAddressLocation.WEB_SERVER_ADDRESS_FILE));
    }
}
