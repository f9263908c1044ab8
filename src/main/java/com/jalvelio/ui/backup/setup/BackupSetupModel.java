/*
 * Queues a backup on the server by posting an empty body to the base URI plus "/backups", and
 * returns the server's reply as a string. The three collaborators are checked for null once, at
 * construction.
 */
package com.jalvelio.ui.backup.setup;

import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Model for backup setup.
 */
@Component
public class BackupSetupModel {
    private final UiPreconditions preconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    @Autowired
    public BackupSetupModel(UiPreconditions preconditions, RestEndPoint restEndPoint, RestTemplate restTemplate) {
        Preconditions.checkNotNull(preconditions, "preconditions");
        Preconditions.checkNotNull(restEndPoint, "restEndPoint");
        Preconditions.checkNotNull(restTemplate, "restTemplate");
        
        this.preconditions = preconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    /**
     * Queue configured backup to server
     *
     * @return response returned by the server
     */
    String queueBackup() {
        // The network call blocks, so it must run off the UI thread; this check enforces that
        // before any request is sent.
        preconditions.checkBackgroundThread();
        return restTemplate.postForObject(
                restEndPoint.getBaseUri() + "/backups",
                null,
                String.class);
    }
}
