/*
 * Validates a network share path and sends it, with optional credentials, to the REST back end,
 * either creating a share or updating one at a given location. addPath first parses the path with
 * TreePathFactory. It then builds a NetworkShareTransferModel whose credentials come from
 * buildCredentialsModel and sends it with RestTemplate. Failures come back as
 * IllegalArgumentExceptions with user-facing messages, which the network-volume controllers show
 * beside the path.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class AddNetworkVolumeUiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddNetworkVolumeUiService.class);
    private RestEndPoint restEndPoint;
    private RestTemplate restTemplate;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;

    @Autowired
    public AddNetworkVolumeUiService(RestEndPoint restEndPoint,
                                     RestTemplate restTemplate, TreePathFactory treePathFactory,
                                     StringResource strRes){
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
    }

    /**
     * Returns the parsed path only after the request succeeds, while the request body carries the
     * raw path string rather than the parsed one.
     */
    TreePath addPath(String path, Optional<String> username, Optional<String> password, Optional<String> location, boolean isCredentialsEnabled) {
        TreePath networkPath;
        try {
            networkPath = treePathFactory.parse(path);
        } catch (Throwable t) {
            System.out.println(t);
            throw new IllegalArgumentException(strRes.getString("add.network.volume.invalid.path"));
        }

        try {
            NetworkShareTransferModel networkShareTransferModel = new NetworkShareTransferModel(path,
                    isCredentialsEnabled, buildCredentialsModel(username, password));


            // A location, as the edit controller passes, is appended to the base URI and the model
            // is PUT there; without one, the share is created by a POST to /networks/servers.
            if (location.isPresent()){
                restTemplate.put(restEndPoint.getBaseUri() + location.get() , networkShareTransferModel ,
                        String.class);
            }
            else {
                restTemplate.postForObject(restEndPoint.getBaseUri() + "/networks/servers", networkShareTransferModel,
                        String.class
                );
            }

            return networkPath;
        } catch (HttpClientErrorException ex) {
            LOGGER.warn("Exception adding network path", ex);
            try {
                // A client-error body is read as a JSON array of strings and its first entry
                // becomes the message, so a body of ["A","B"] yields "A".
                List<String> errorList = new ObjectMapper().readValue(
                        ex.getResponseBodyAsByteArray(),
                        new TypeReference<List<String>>() {
                        });
                if (!errorList.isEmpty()) {
                    String msg = errorList.get(0);
                    LOGGER.warn(msg);
                    // This throw happens inside a catch block, so the sibling catch clauses do not
                    // intercept it and it reaches the caller.
                    throw new IllegalArgumentException(msg);
                }
            } catch (IOException e) {
                LOGGER.warn("Exception adding network path", ex);
             }
        } catch (Exception ex) {
            LOGGER.warn("Exception adding network path", ex);
        }
        // Reached for an empty or unreadable error body and for any other exception, such as a
        // server error or a connection failure, so callers only ever see an
        // IllegalArgumentException from a failed request.
        throw new IllegalArgumentException(strRes.getString("ui.add.network.volume.request.failed"));
    }

    /**
     * A username with a password gives a full credentials model, and a username alone gives a
     * username-only model. No username gives none, even if a password is present. For example, the
     * edit view passes no password when the placeholder is unchanged, which produces the
     * username-only form.
     */
    private Optional<CredentialsModel> buildCredentialsModel(Optional<String> username, Optional<String> password){
        if (username.isPresent() && password.isPresent()) {
            return Optional.of(new CredentialsModel(username.get(),password.get()));
        }
        if (username.isPresent()) {
            return Optional.of(new CredentialsModel(username.get()));
        }

        return Optional.empty();
    }
}
