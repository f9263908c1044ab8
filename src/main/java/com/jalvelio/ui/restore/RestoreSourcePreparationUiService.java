/*
 * Queues a server-side preparation task for one backup over REST. queuePreparationTask must run
 * off the UI thread. It posts a request carrying the backup's type and path to the backups browse
 * endpoint for the backup's date and returns the response body as a String.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RestoreSourcePreparationRequest;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.web.client.RestTemplate;

public class RestoreSourcePreparationUiService {
    private final UiPreconditions uiPreconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    public RestoreSourcePreparationUiService(UiPreconditions uiPreconditions, RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.uiPreconditions = uiPreconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    String queuePreparationTask(BackupInfo backupInfo) {
        // The precondition check runs before any network work, so a call made from the wrong
        // thread stops here.
        uiPreconditions.checkBackgroundThread();
        // The date goes into the URI path through its toString() form, while type and path are
        // sent twice: as query parameters and in the request body.
        String backupDateText = backupInfo.getDate().toString();
        RestoreSourcePreparationRequest request = new RestoreSourcePreparationRequest(backupInfo.getType(), backupInfo.getPath());
        return restTemplate.postForObject(restEndPoint.getBaseUri() +
                        "/backups/{date}/browse?backupType={backupType}&backupPath={backupPath}",
                request,
                String.class, backupDateText, backupInfo.getType(), backupInfo.getPath());
    }
}
