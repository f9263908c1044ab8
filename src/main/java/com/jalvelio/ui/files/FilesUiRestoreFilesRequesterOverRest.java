/*
 * Fetches one backup node and its children over REST for the restore browser. Each request posts
 * the node id, path, backup type and backup path to the endpoint's backups browse URL, filling the
 * date and source template variables. Read-only status comes straight from the backup info.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.files.BackupFilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.ui.rest.RestEndPoint;

import java.util.OptionalInt;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class FilesUiRestoreFilesRequesterOverRest implements FilesUiFilesRequester {

    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final String source;
    private final BackupInfo backupInfo;

    FilesUiRestoreFilesRequesterOverRest(RestEndPoint restEndPoint, RestTemplate restTemplate, String source, BackupInfo backupInfo) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.source = source;
        this.backupInfo = backupInfo;
    }

    @Override
    public boolean isReadOnly() {
        return backupInfo.isReadOnly();
    }

    @Override
    public Node request(OptionalInt id, TreePath nodePath) {
        // The tree path is sent as a string array. The URI variables fill {date} and then
        // {source}, in that order.
        BackupFilesRequest request = new BackupFilesRequest(id, nodePath.toStringArray(), backupInfo.getType(), backupInfo.getPath());
        ResponseEntity<FilesResponse> responseEntity  = restTemplate
                .postForEntity(restEndPoint.getBaseUri() + "/backups/{date}/browse/{source}/files",
                        request, FilesResponse.class, backupInfo.getDate().toString(), source);
        // Any status other than 200 that reaches this point becomes
        // CouldNotLoadNodeChildrenException, so callers only ever see a returned node or an
        // exception.
        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new CouldNotLoadNodeChildrenException();
        }
        return responseEntity.getBody().getNode();
    }

}
