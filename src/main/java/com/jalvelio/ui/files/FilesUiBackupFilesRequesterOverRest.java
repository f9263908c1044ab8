/*
 * Loads one node of a backup source's file tree over REST. request posts the node path, as a
 * string array, to a URI built from the end point's base URI, the source string and "/files", and
 * returns the node carried in the response body. Any status other than OK raises
 * CouldNotLoadNodeChildrenException. The requester always reports itself as writable.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.ui.rest.RestEndPoint;

import java.util.OptionalInt;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class FilesUiBackupFilesRequesterOverRest implements FilesUiFilesRequester {
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final String source;

    FilesUiBackupFilesRequesterOverRest(RestEndPoint restEndPoint, RestTemplate restTemplate, String source) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.source = source;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Node request(OptionalInt id, TreePath nodePath) {
        // The three parts are joined by plain concatenation with no separator added, so base URI
        // and source must already carry any slashes the path needs.
        ResponseEntity<FilesResponse> responseEntity = restTemplate.postForEntity(
                restEndPoint.getBaseUri() + source + "/files", new FilesRequest(nodePath.toStringArray()), FilesResponse.class);

        // Only an exact OK passes; any other status code reaching this check raises, even another
        // success code.
        if (responseEntity.getStatusCode() != HttpStatus.OK) {
            throw new CouldNotLoadNodeChildrenException();
        }

        return responseEntity.getBody().getNode();
    }
}
